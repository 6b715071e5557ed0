/*
 * Runs a native form of several screens stored in the local database and submits its answers.
 * onActivityCreated loads the form and its screens, connects the button to next and shows the
 * first screen. show builds a screen's fields once through createField, caches them in fields and
 * records the screen in shown. next checks the required fields and then either moves on through
 * nextScreen or starts SubmitTask. SubmitTask gathers the answers of the screens in shown, posts
 * them to forms/submit and, when the status is 200, hands them to sent. onBackPressed removes the
 * last screen from shown and redisplays the one before it.
 */
package com.melvovio.app.modules.webview;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppLauncherUtil;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.formbuilder.CheckboxField;
import com.melvovio.app.utils.formbuilder.DatasourceField;
import com.melvovio.app.utils.formbuilder.DatepickerInputField;
import com.melvovio.app.utils.formbuilder.DropdownInputField;
import com.melvovio.app.utils.formbuilder.EmailField;
import com.melvovio.app.utils.formbuilder.FormView;
import com.melvovio.app.utils.formbuilder.ImageField;
import com.melvovio.app.utils.formbuilder.LabelField;
import com.melvovio.app.utils.formbuilder.NumberInputField;
import com.melvovio.app.utils.formbuilder.PasswordField;
import com.melvovio.app.utils.formbuilder.PictureField;
import com.melvovio.app.utils.formbuilder.RadioButtonField;
import com.melvovio.app.utils.formbuilder.TelephoneField;
import com.melvovio.app.utils.formbuilder.TextInputField;
import com.melvovio.app.utils.formbuilder.TextInputMultiField;
import com.melvovio.app.utils.formbuilder.TimepickerInputField;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The native form "formid": its screens one after the other (a chosen option may name the next
 * screen), each with its fields. A screen goes on only when its required fields are filled in;
 * after the last one the answers are sent and kept in formsubmission. A sent data capture form
 * (module 99) is marked completed for the event and the event's launcher opens.
 */
public class FormFragment extends BaseFragment {

    /**
     * The picture field that last asked for the camera or the gallery; their results go to it.
     */
    @Nullable
    public PictureField triggeringPermissionsPictureField;

    /**
     * These three are set in onActivityCreated only when the view is new; every later step reads
     * them.
     */
    private TCObject form;
    private String eventid;
    /**
     * All screens of the form in display order. Both the default next screen and the last-screen
     * test come from positions in this list.
     */
    private List<TCObject> formscreens;
    /**
     * The screens shown so far, the current one last, and the fields built for each.
     */
    @NonNull
    private final List<String> shown = new ArrayList<>();
    /**
     * The fields built for each screen id. They are kept after the user leaves a screen, so
     * answers survive going back and are sent at the end.
     */
    @NonNull
    private final Map<String, List<FormView>> fields = new HashMap<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An existing view is reused and detached from its old parent before it is returned.
        // retained then stops onActivityCreated from rebuilding the form over the kept state.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_form, container, false);
        } else {
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
            retained = true;
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!retained) {
            form = DB.getFirstObject("forms", "id", getArguments().getString("formid"));
            // With no eventid in the arguments, the current event's id is used.
            eventid = getArguments().getString("eventid", Event.getInstance().getId());
            // The "+0" orders screens by order_value as a number, and id breaks ties.
            formscreens = DB.getListFromDb("formscreens", "formid", form.get("id"), "order_value +0, id");
            v.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    next();
                }
            });
            // A form with no screens shows no fields.
            if (!formscreens.isEmpty()) {
                show(formscreens.get(0).get("id"));
            }
        }
    }

    /**
     * Makes screenid the displayed screen. It appends the id to shown unless it is already there,
     * builds the screen's fields on the first visit, puts them in the fields box, and labels the
     * button as send on the last screen and as next otherwise.
     */
    private void show(String screenid) {
        if (!shown.contains(screenid)) {
            shown.add(screenid);
        }
        List<FormView> screenFields = fields.get(screenid);
        if (screenFields == null) {
            screenFields = new ArrayList<>();
            for (TCObject formfield : DB.getListFromDb("formfields", "formscreenid", screenid, "order_value +0, id")) {
                FormView field = createField(formfield);
                if (field != null) {
                    // The form field row is carried on the tag; next reads the field's required
                    // flag from it.
                    field.setTag(formfield);
                    screenFields.add(field);
                }
            }
            fields.put(screenid, screenFields);
        }
        // The same FormView objects are added again on a return visit, so the values already
        // entered stay in place.
        LinearLayout box = (LinearLayout) v.findViewById(R.id.fields);
        box.removeAllViews();
        for (FormView field : screenFields) {
            box.addView(field);
        }
        Button submit = (Button) v.findViewById(R.id.submit);
        if (isLast(screenid)) {
            // The form's own submission label takes precedence over the localized send text.
            submit.setText(form.has("submissionbuttonlabel") ? form.get("submissionbuttonlabel")
                    : Localization.getStringByName(getActivity(), "form_action_send", R.string.form_send));
        } else {
            submit.setText(Localization.getStringByName(getActivity(), "form_action_next", R.string.form_next));
        }
    }

    @Nullable
    private FormView createField(@NonNull TCObject formfield) {
        // Works on a copy, so the per-field query does not change the fragment's own arguments.
        Bundle arguments = new Bundle(getArguments());
        arguments.putString("query", formfield.get("customproperty"));
        switch (formfield.get("formfieldtypeid", "")) {
            case "1": return new TextInputField(this, formfield, arguments);
            case "2": return new TextInputMultiField(this, formfield, arguments);
            case "3": return new DropdownInputField(this, formfield, arguments);
            case "4": return new RadioButtonField(this, formfield, arguments);
            case "5": return new CheckboxField(this, formfield, arguments);
            case "6": return new DatepickerInputField(this, formfield, arguments);
            case "7": return new TimepickerInputField(this, formfield, arguments);
            case "8": return new NumberInputField(this, formfield, arguments);
            case "9": return new EmailField(this, formfield, arguments);
            case "10": return new TelephoneField(this, formfield, arguments);
            case "11": return new PasswordField(this, formfield, arguments);
            case "12": return new LabelField(this, formfield, arguments);
            case "13": return new ImageField(this, formfield, arguments);
            case "14": return new PictureField(this, formfield, arguments);
            case "15": return new DatasourceField(this, formfield, arguments);
            // A missing or unknown type id gives null, and show leaves that field out.
            default: return null;
        }
    }

    private String current() {
        return shown.get(shown.size() - 1);
    }

    /**
     * A screen is last only when none of its fields names a following screen and it is the final
     * entry of formscreens. For example, with 3 screens, index 2 is last unless an option on it
     * names another screen. The screen's fields must already be in fields.
     */
    private boolean isLast(String screenid) {
        for (FormView field : fields.get(screenid)) {
            // A next page id of "0" means no jump, the same as having none.
            if (field.hasNextPageId() && !field.getNextPageId().equals("0")) {
                return false;
            }
        }
        return indexOf(screenid) == formscreens.size() - 1;
    }

    private int indexOf(String screenid) {
        for (int i = 0; i < formscreens.size(); i++) {
            if (formscreens.get(i).get("id").equals(screenid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The screen after this one: the one a chosen option names, else the next in order; null
     * after the last.
     */
    @Nullable
    private String nextScreen(String screenid) {
        // In field order, the first field with a non-zero next page id decides.
        for (FormView field : fields.get(screenid)) {
            if (field.hasNextPageId() && !field.getNextPageId().equals("0")) {
                return field.getNextPageId();
            }
        }
        int index = indexOf(screenid);
        // With 3 screens, index 1 gives the third screen's id and index 2 gives null, which means
        // submit. An id not in the list gives -1 and therefore the first screen.
        return index + 1 < formscreens.size() ? formscreens.get(index + 1).get("id") : null;
    }

    private void next() {
        boolean complete = true;
        for (FormView field : fields.get(current())) {
            // Each field gets setRequired before it is judged. The loop does not stop at the first
            // gap, so every field on the screen is visited.
            field.setRequired();
            // Only a stored required value of exactly "yes" makes a field mandatory.
            if (((TCObject) field.getTag()).get("required", "").equals("yes") && !field.isComplete()) {
                complete = false;
            }
        }
        if (!complete) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(Localization.getStringByName(getActivity(), "form_alert_message_required_fields", R.string.form_required_fields))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        String next = nextScreen(current());
        if (next != null) {
            show(next);
        } else {
            new SubmitTask().execute();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back goes to the previous screen of the form before it leaves the form.
        if (shown.size() > 1) {
            // Drops the current screen and shows the previous one with its cached fields; on the
            // first screen, back falls through to BaseFragment.
            shown.remove(shown.size() - 1);
            show(current());
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Sends the answers of every screen shown (picture fields upload their file meanwhile).
     */
    private class SubmitTask extends AsyncTask<Void, Void, String> {
        /**
         * The application context, taken on the main thread when the task is created, serves the
         * background request and the device id.
         */
        private final Context context = getActivity().getApplicationContext();
        /**
         * Set in doInBackground and read in onPostExecute, so the row stored locally holds the
         * same string that was posted.
         */
        private String json;

        @Override
        protected void onPreExecute() {
            if (loading != null) {
                loading.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            JSONArray answers = new JSONArray();
            try {
                // Answers come only from screens in shown, so screens skipped by a jump send
                // nothing. A null from getJSONString adds nothing for that field.
                for (String screenid : shown) {
                    for (FormView field : fields.get(screenid)) {
                        String answer = field.getJSONString();
                        if (answer != null) {
                            answers.put(new JSONObject(answer));
                        }
                    }
                }
            } catch (Exception e) {
                // An answer that could not be had (a picture not uploaded): the form is not sent.
                e.printStackTrace();
                // Parsing a null reply in onPostExecute throws, and the catch there keeps the
                // default error text.
                return null;
            }
            json = answers.toString();

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("appid", App.id));
            params.add(new BasicNameValuePair("eventid", eventid));
            params.add(new BasicNameValuePair("formid", form.get("id")));
            // launcherid and leadcode are taken from the arguments first, falling back to the
            // form's launcher and an empty code.
            params.add(new BasicNameValuePair("launcherid", getArguments().getString("launcherid", form.get("launcherid"))));
            params.add(new BasicNameValuePair("deviceid", User.getDeviceId(context)));
            params.add(new BasicNameValuePair("leadcode", getArguments().getString("barcode", "")));
            params.add(new BasicNameValuePair("json", json));
            return Internet.request("forms/submit", params, context, true);
        }

        @Override
        protected void onPostExecute(String response) {
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }
            // The loading dialog is dismissed before this check, so it closes even when the
            // activity is gone.
            if (getActivity() == null) {
                return;
            }
            // This default text covers a reply that is missing or cannot be parsed. A parsed reply
            // with another status replaces it with its error field.
            String error = Localization.getStringByName(getActivity(), "general_alert_message_please_check_your_connection", R.string.form_not_sent);
            try {
                JSONObject rsp = new JSONObject(response);
                if (rsp.getString("status").equals("200")) {
                    sent(json);
                    return;
                }
                // If the reply has no error field, getString throws and the default text stays.
                error = rsp.getString("error");
            } catch (Exception e) {
                e.printStackTrace();
            }
            new AlertDialog.Builder(getActivity()).setMessage(error).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    private void sent(String json) {
        ContentValues cv = new ContentValues();
        cv.put("formid", form.get("id"));
        cv.put("eventid", eventid);
        cv.put("json", json);
        cv.put("leadcode", getArguments().getString("barcode"));
        // Stores locally the same JSON that was posted.
        DB.insert("formsubmission", cv);

        TCObject launcher = DB.getFirstObject("launchers", "id", getArguments().getString("launcherid", form.get("launcherid")));
        // For a launcher of module type 99, the form is marked done in the event's user-module
        // preferences and the event opens, instead of a confirmation.
        if (launcher.get("moduletypeid", "").equals("99")) {
            SharedPreferences prefs = UserModule.getEventUserModulePreferences(getActivity(), eventid);
            if (prefs != null) {
                // commit writes synchronously, so the flag is stored before openEvent runs.
                prefs.edit().putString("datacapturemodulecompleted", "1").commit();
            }
            AppLauncherUtil.openEvent(getActivity(), getActivity().getIntent(), eventid);
            return;
        }
        String text = form.get("submissionconfirmationtext");
        // A null or empty confirmation text falls back to the stock sent message. The dialog
        // cannot be cancelled, so its OK button, which closes the form, is the only way out.
        new AlertDialog.Builder(getActivity())
                .setMessage(StringUtil.isNullOREmpty(text) ? getString(R.string.form_sent) : text)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Navigation.finish(FormFragment.this);
                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PictureField asks for the camera with request code 0 and for the gallery with 1.
        if (triggeringPermissionsPictureField != null && (requestCode == 0 || requestCode == 1)) {
            triggeringPermissionsPictureField.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The picture field goes on only when every requested permission is granted; an empty
        // result, as after an interrupted request, does nothing.
        if (triggeringPermissionsPictureField == null || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // The request code chooses camera or gallery; any other code is ignored.
        if (requestCode == PictureField.REQUEST_CAMERA) {
            triggeringPermissionsPictureField.fireTakePictureIntent();
        } else if (requestCode == PictureField.REQUEST_GALLERY) {
            triggeringPermissionsPictureField.fireGalleryIntent();
        }
    }
}
