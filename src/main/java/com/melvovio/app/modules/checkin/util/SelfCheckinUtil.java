/*
 * Adds a self check-in/check-out toggle for the logged-in registrant, either as a Cell inside a
 * view group or as an options-menu item. When sessionid is null it targets the event, and
 * otherwise the session. Both entry points stop early unless the check-in module is on, the user
 * is logged in, the registrant has "id" and "scancode", and the matching checkinsettings flag is
 * not "0". They then build a CheckinUtil, call checkout or checkin based on the current state, and
 * update the label from the callback. The menu path relies on onCreateOptionsMenu adding the item
 * under CHECKIN so that onOptionsItemSelected can match it.
 */
package com.melvovio.app.modules.checkin.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Cell;
import com.melvovio.naseba7855.R;

public class SelfCheckinUtil {
    /**
     * Menu item id shared by onCreateOptionsMenu, which adds the item, and onOptionsItemSelected,
     * which matches it; both must use the same value.
     */
    private static final int CHECKIN = 68434;

    /**
     * Click handler for the cell made by addCell. It keeps one progress dialog per cell, created
     * on first use and reused on later taps.
     */
    private static class CellClickListener implements View.OnClickListener{
        private ProgressDialog dialog;
        private Cell cell;
        private String eventid;
        private String sessionid;
        private FragmentActivity act;
        private boolean showDialog;

        /**
         * showDialog decides whether a progress dialog appears while a request runs; when false,
         * showDialog() and removeDialog() do nothing.
         */
        public CellClickListener(Cell cell,String eventid,String sessionid, FragmentActivity act, boolean showDialog) {
            this.showDialog = showDialog;
            this.cell = cell;
            this.eventid = eventid;
            this.sessionid = sessionid;
            this.act = act;}

        /**
         * Built lazily on the first tap and made non-cancelable, so the user cannot dismiss it
         * while the request is still pending.
         */
        private void showDialog(){
            if(showDialog){
                if(dialog == null){
                    dialog = new ProgressDialog(act);
                    dialog.setMessage(Localization.getStringByName(act.getApplicationContext(), "general_alert_message_loading"));
                    dialog.setCancelable(false);
                }
                dialog.show();
            }
        }

        private void removeDialog(){
            if(showDialog && dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
        }

        @Override
        public void onClick(final View v) {
            // Disabling the view blocks a second tap from starting a parallel request; each branch
            // below, and each of the three callbacks, enables it again.
            v.setEnabled(false);
            // Login can be lost after the cell was added, so this is checked again. Only the login
            // screen opens and no request starts, so the view is enabled again right away.
            if (!UserModule.isLoggedIn(act)) {
                doLogin(act);
                v.setEnabled(true);
            } else {
                showDialog();
                final TCObject registrant = UserModule.getRegistrant(act);
                // Chooses the target, for example sessionid null and eventid "12" gives ("event",
                // "12"); otherwise ("session", sessionid).
                final CheckinUtil util = new CheckinUtil(act, sessionid == null ? "event" : "session", sessionid == null ? eventid : sessionid);
                CheckinUtil.ScanDoneCallback cb = new CheckinUtil.ScanDoneCallback() {
                    @Override
                    public void scanDone(String checkinId, boolean pre) {
                        // Fetches the event or session row by the same id, only to put its name
                        // into the thank-you message.
                        TCObject db_object = DB.getFirstObject(sessionid == null ? "events" : "sessions", "id", sessionid == null ? eventid : sessionid);
                        String eventName = db_object.get("name");
                        // The state is read after the request finishes, so true means the call
                        // that just completed was a check-in. The message, tracking and labels all
                        // follow that new state.
                        String message = act.getString(util.isCheckedIn(registrant.get("scancode")) ? R.string.Thanks_checkin : R.string.Thanks_checkout, eventName);

                        if (util.isCheckedIn(registrant.get("scancode"))) {
                            MixpanelHandler.INSTANCE.trackAction("checkin",
                                            "session",
                                            checkinId);
                        } else {
                            MixpanelHandler.INSTANCE.trackAction("checkout",
                                            "session",
                                            checkinId);
                        }

                        new AlertDialog.Builder(act).setMessage(message).setPositiveButton(Localization.getStringByName(act, "general_alert_button_ok"), null).show();
                        boolean isCheckedIn = util.isCheckedIn(registrant.get("scancode"));
                        // The cell now shows the opposite action, the one the next tap will
                        // perform, matching the choice made in onClick.
                        cell.setText(isCheckedIn ?
                                Localization.getStringByName(cell.getContext(), "checkin_label_check_out") :
                                Localization.getStringByName(cell.getContext(), "checkin_label_check_in"));

                        cell.setImage(isCheckedIn ?
                                cell.getResources().getDrawable(R.drawable.ic_checkout) :
                                cell.getResources().getDrawable(R.drawable.ic_checkin));
                        // The dialog is dismissed and the view enabled only after the label and
                        // icon are updated.
                        removeDialog();
                        v.setEnabled(true);
                    }

                    @Override
                    public void scanError(String checkinId, String scanCode, String errorMessage) {
                        // Shows the error text supplied by CheckinUtil as it is, with a plain OK
                        // button.
                        new AlertDialog.Builder(act).setMessage(errorMessage).setPositiveButton(Localization.getStringByName(act, "general_alert_button_ok"), null).show();
                        removeDialog();
                        v.setEnabled(true);
                    }

                    @Override
                    public void internetRequired() {
                        removeDialog();
                        v.setEnabled(true);
                    }
                };
                // Picks the operation from the current state: a registrant already checked in is
                // checked out, and anyone else is checked in.
                if (util.isCheckedIn(registrant.get("scancode"))) {
                    util.checkout(registrant.get("scancode"), cb);
                } else {
                    util.checkin(registrant.get("scancode"), cb);
                }
            }
        }
    }

    /**
     * Returns without adding anything if any gate fails. The gates run in order: module, login,
     * registrant fields, then the settings flag.
     */
    public static void addCell(@NonNull ViewGroup parent, String eventid, @Nullable String sessionid, @NonNull FragmentActivity act, boolean showDialog) {
        if (!ModuleUtil.hasModule(ModuleUtil.LAUNCHER_CHECKIN, eventid)) {
            return;
        }
        if(!UserModule.isLoggedIn(act)) {
            return;
        }

        TCObject registrant = UserModule.getRegistrant(act);
        if(!registrant.has("id") || !registrant.has("scancode")) {
            return;
        }

        TCObject checkinSetting = DB.getFirstObject("checkinsettings", "eventid", eventid);
        // Uses the event-level or session-level self-service flag. A missing setting defaults to
        // "0" and hides the cell.
        if (checkinSetting.get(sessionid == null ? "selfserviceeventcheckin" : "selfservicesessioncheckin", "0").equals("0")) {
            return;
        }

        final CheckinUtil util = new CheckinUtil(act,
                sessionid == null ? "event" : "session",
                sessionid == null ? eventid : sessionid);

        final boolean isCheckedIn = util.isCheckedIn(registrant.get("scancode", null));
        // The starting label and icon reflect the current state, so a checked-in registrant first
        // sees the check-out option.
        Cell cell = UI.addCell(parent,
                isCheckedIn ?
                        Localization.getStringByName(parent.getContext(), "checkin_label_check_out") :
                        Localization.getStringByName(parent.getContext(), "checkin_label_check_in"),
                null,
                isCheckedIn ? parent.getResources().getDrawable(R.drawable.ic_checkout) : parent.getResources().getDrawable(R.drawable.ic_checkin));

        cell.setOnClickListener(new CellClickListener(cell, eventid,sessionid,act, showDialog));
        cell.setBackgroundDrawable(UI.getBackground());
    }

    /**
     * Also adds nothing when the my-profile module is present. The rest follows the same gates as
     * addCell, plus an exclusion for meeting sessions.
     */
    public static void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater, String eventid, @Nullable String sessionid, @NonNull FragmentActivity act) {
        if (!ModuleUtil.hasModule(ModuleUtil.LAUNCHER_CHECKIN, eventid) || ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MY_PROFILE)) {
            return;
        }

        // registrant stays null when logged out, so the next check returns.
        TCObject registrant = null;
        if (UserModule.isLoggedIn(act)) {
            registrant = UserModule.getRegistrant(act.getApplicationContext());
        }

        if(registrant == null || !registrant.has("id") || !registrant.has("scancode")) {
            return;
        }

        TCObject checkinSetting = DB.getFirstObject("checkinsettings", "eventid", eventid);
        if (checkinSetting.get(sessionid == null ? "selfserviceeventcheckin" : "selfservicesessioncheckin", "0").equals("0")) {
            return;
        }

        // The menu size is recorded before the item is added. If this item is the first one (size
        // 0), it goes in the action bar with an icon tinted by the navigation colour; otherwise it
        // is shown with text only.
        int size = menu.size();
        // Meeting sessions get no self check-in item
        if (sessionid == null || !DB.getFirstObject("sessions", "id", sessionid).get("meeting", "").equals("1")) {
            CheckinUtil util = new CheckinUtil(act, sessionid == null ? "event" : "session", sessionid != null ? sessionid : eventid);
            MenuItem m;
            if (util.isCheckedIn(registrant.get("scancode"))) {
                m = menu.add(0, CHECKIN, 0, Localization.getStringByName(act.getApplicationContext(), "checkin_label_check_out"));
            } else {
                m = menu.add(0, CHECKIN, 0, Localization.getStringByName(act.getApplicationContext(), "checkin_label_check_in"));
            }
            if (size == 0) {
                m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                m.setIcon(UI.getColorOverlay(act, R.drawable.ic_checkin, LO.getLo("navigationColor")));
            } else {
                m.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }
    }

    /**
     * Ignores other item ids. Login is checked again at click time, in case the session ended
     * after the menu was built.
     */
    public static void onOptionsItemSelected(MenuItem item, String eventid, String sessionid, @NonNull FragmentActivity act) {
        switch (item.getItemId()) {
            case CHECKIN:
                if(!UserModule.isLoggedIn(act)) {
                    doLogin(act);
                } else {
                    doCheckin(item, eventid, sessionid, act);
                }
                break;
        }
    }

    /**
     * Opens the login screen with the "homebutton" and "restart" extras and request code 0; the
     * result is not handled in this class.
     */
    private static void doLogin(@NonNull Activity act) {
        Intent i = Login.getLoginIntent(act);
        i.putExtra("homebutton", true);
        i.putExtra("restart", true);
        act.startActivityForResult(i, 0);
    }

    /**
     * Menu version of the cell's click flow. It uses no progress dialog and does not disable the
     * item, and its error and internetRequired callbacks are empty, so on those outcomes the title
     * stays as it was and nothing is shown.
     */
    private static void doCheckin(@NonNull final MenuItem item, final String eventid, @Nullable final String sessionid, @NonNull final FragmentActivity act) {
        final TCObject registrant = UserModule.getRegistrant(act);
        final CheckinUtil util = new CheckinUtil(act, sessionid == null ? "event" : "session", sessionid == null ? eventid : sessionid);

        CheckinUtil.ScanDoneCallback cb = new CheckinUtil.ScanDoneCallback() {
            @Override
            public void scanDone(String scanCode, boolean preCheckout) {
                TCObject db_object = DB.getFirstObject(sessionid == null ? "events" : "sessions", "id", sessionid == null ? eventid : sessionid);
                String eventName = db_object.get("name");
                // The state is read with the scan code passed to the callback rather than the
                // registrant's stored one; after the request, true means a check-in just happened.
                boolean isCheckedIn = util.isCheckedIn(scanCode);
                String message = act.getString(isCheckedIn ? R.string.Thanks_checkin : R.string.Thanks_checkout, eventName);

                if (isCheckedIn) {
                    MixpanelHandler.INSTANCE.trackAction("checkin", "session", scanCode);
                } else {
                    MixpanelHandler.INSTANCE.trackAction("checkout", "session", scanCode);
                }

                new AlertDialog.Builder(act).setMessage(message).setPositiveButton(Localization.getStringByName(act, "general_alert_button_ok"), null).show();
                // The title switches to the next action, mirroring how the cell's label is
                // updated.
                item.setTitle(isCheckedIn ?
                        Localization.getStringByName(act.getApplicationContext(), "checkin_label_check_out") :
                        Localization.getStringByName(act.getApplicationContext(), "checkin_label_check_in"));
            }

            @Override
            public void scanError(String checkinId, String scanCode, String errorMessage) { }

            @Override
            public void internetRequired() { }
        };
        // Same state-based choice as the cell path: checked in leads to checkout, and otherwise to
        // checkin.
        if (util.isCheckedIn(registrant.get("scancode"))) {
            util.checkout(registrant.get("scancode"), cb);
        } else {
            util.checkin(registrant.get("scancode"), cb);
        }
    }
}
