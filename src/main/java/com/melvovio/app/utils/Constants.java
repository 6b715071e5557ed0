/*
 * Only string constants, in nested classes by feature, so the screens that need them share one
 * spelling of each column name, server value and localization key. Nothing here is computed, and
 * no class holds state. Changing a value changes which column is read, which server value is
 * matched or which translation is looked up, so each value has to stay in step with the database,
 * the server or the localization data.
 */
package com.melvovio.app.utils;

/**
 * Column names, values and localization keys shared by several screens.
 */
public class Constants {

    /**
     * Columns of the usermodulesettings table.
     */
    public static class UsermoduleSettings {
        /**
         * Each value is a column name of that table, so renaming a column there means changing it
         * here too.
         */
        public static final String STAY_LOGGED_IN = "stayloggedin";
        public static final String PERMISSIONS = "permissions";
        public static final String USER_REGISTRANT_ID = "userregistrantid";
        public static final String EXTERNAL_USER_ID = "externaluserid";
    }

    /**
     * Ask-a-question: registrant roles, list orders and moderation levels as the server names them,
     * and localization keys.
     */
    public static class AskAQuestionLabel {
        /**
         * Role values as the server spells them; comparisons against server data need this exact
         * lower-case text.
         */
        public static final String REGISTRANT_ROLE_ATTENDEE = "attendee";
        public static final String REGISTRANT_ROLE_SPEAKER = "speaker";
        /**
         * The two orders the question list can be switched between.
         */
        public static final String VIEW_TYPE_POPULAR = "popular";
        public static final String VIEW_TYPE_RECENT = "recent";
        /**
         * Three moderation levels, matched against the server's value; any other text matches none
         * of them.
         */
        public static final String MODERATION_LEVEL_NONE_STEP = "none";
        public static final String MODERATION_LEVEL_ONE_STEP = "onestep";
        public static final String MODERATION_LEVEL_TWO_STEP = "twostep";

        /**
         * From here on the values are keys for the localization lookup, not visible text; the
         * shown wording comes from the translation for the key.
         */
        public static final String LABEL_SEND = "askaquestion_action_send";
        public static final String LABEL_ACTION_EDIT = "askaquestion_action_edit";
        public static final String LABEL_EDITING_DONE = "askaquestion_action_done";
        public static final String LABEL_POPULAR = "askaquestion_action_popular";
        public static final String LABEL_RECENT = "askaquestion_action_recent";
        public static final String TITLE_LABEL_INFO = "askaquestion_title_info";
        public static final String LABEL_TYPE_NAME_AND_COMPANY = "askaquestion_alert_message_fill_name_and_company";
        public static final String LABEL_TYPE_FILL_NAME = "askaquestion_alert_message_fill_name";
        public static final String LABEL_TYPE_FILL_COMPANY = "askaquestion_alert_message_fill_company";
        public static final String LABEL_MARK_POST_ANONYMOUS = "askaquestion_alert_message_mark_anonymous";
        public static final String LABEL_PLEASE_TYPE_QUESTION = "askaquestion_alert_message_type_question";
        public static final String LABEL_PLEASE_TYPE_ANSWER = "askaquestion_alert_message_type_answer";
        public static final String LABEL_QUESTION_SENT = "askaquestion_alert_message_question_sent";
        public static final String LABEL_QUESTION_DELETED = "askaquestion_alert_message_question_deleted";
        public static final String LABEL_ANSWER_SENT = "askaquestion_alert_message_answer_sent";
        /**
         * Uses the general key rather than an askaquestion one, so it gives the same text as
         * VotingLabel.NO_INTERNET_CONNECTION.
         */
        public static final String NO_INTERNET_CONNECTION = "general_alert_message_please_check_your_connection";
        public static final String LABEL_TO_ALL = "askaquestion_label_to_all";
        public static final String LABEL_NAME = "askaquestion_label_name";
        public static final String LABEL_NAME_OPTIONAL = "askaquestion_label_name_optional";
        public static final String LABEL_COMPANY = "askaquestion_label_company";
        public static final String LABEL_COMPANY_OPTIONAL = "askaquestion_label_company_optional";
        public static final String LABEL_SPEAKER = "askaquestion_label_speaker";
        public static final String LABEL_SELECT_SPEAKER = "askaquestion_label_select_speaker";
        public static final String LABEL_POST_YOUR_QUESTION_ANONYMOUSLY = "askaquestion_label_post_anonymously";
        public static final String LABEL_TYPE_YOUR_QUESTION = "askaquestion_label_type_your_question";
        public static final String LABEL_ALL = "askaquestion_label_all";
        public static final String LABEL_MODERATED = "askaquestion_label_moderated";
        public static final String LABEL_CONTENT_NOT_UNAVAILABLE = "askaquestion_label_no_questions";
        /**
         * Two keys for the speaker list heading, one for moderation off and one for moderation on.
         */
        public static final String LABEL_SPEAKER_LIST_HEADING_MODERATOR_OFF = "askaquestion_label_heading_moderator_off";
        public static final String LABEL_SPEAKER_LIST_HEADING_MODERATOR_ON = "askaquestion_label_heading_moderator_on";
        public static final String LABEL_Anonymous = "askaquestion_label_anonymous";
        public static final String LABEL_QUESTION_ANSWERED_DURING_PRESENTATION = "askaquestion_label_answered_during_presentation";
        public static final String LABEL_WAITING_FOR_AN_ANSWER_FROM_THE_SPEAKER = "askaquestion_label_waiting_for_answer";
    }

    /**
     * Localization keys of the voting screens.
     */
    public static class VotingLabel {
        /**
         * Same key as AskAQuestionLabel.NO_INTERNET_CONNECTION; changing one does not change the
         * other.
         */
        public static final String NO_INTERNET_CONNECTION = "general_alert_message_please_check_your_connection";
        /**
         * A general key as well, not one specific to voting.
         */
        public static final String LABEL_GENERAL_ALERT_SOMETHING_WENT_WRONG = "general_alert_message_something_wrong";
    }
}
