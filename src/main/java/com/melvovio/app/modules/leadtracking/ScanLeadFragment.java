/*
 * Handles lead scanning: a code from the camera or typed input is checked against the local
 * "leads" table, and either a red "already scanned" banner appears or a background add starts.
 * handleResult and onManualInputReceived both go through newScan, which passes a TCObject to
 * BackgroundTaskUtil; performTask then calls LeadRequest.addLead with addListener. When the add
 * completes, the listener dismisses the progress dialog and calls addScan to show a green banner
 * with a readable name. It then opens the lead form if one is configured. Banners stack at the top
 * of container and remove themselves after four seconds.
 */
package com.melvovio.app.modules.leadtracking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.R;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.Result;
import com.melvovio.app.modules.leadtracking.util.LeadRequest;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.ScanWithManualInputFragment;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.FormattedName;

public class ScanLeadFragment extends ScanWithManualInputFragment implements BackgroundTaskUtil.IBackgroundTask {

    /**
     * Menu item ids compared in onOptionsItemSelected; INFO is the id of the item added in
     * onCreateOptionsMenu.
     */
    private int BACKTOLIST = 64, INFO = 65;
    /**
     * Shown by newScan while an add runs and dismissed only in addListener.onComplete.
     */
    private ProgressDialog dialog;
    /**
     * Holds the result banners, with the newest at index 0.
     */
    private ViewGroup container;
    /**
     * Key under which BackgroundTaskUtil tracks the add, so a second add is not started while one
     * is running.
     */
    private final String TASK_ID_LEAD_ADD = "TASK_ID_LEAD_ADD";
    /**
     * Event id from the arguments, copied into each new lead; may be null.
     */
    @Nullable
    private String eventid;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires the fragment to have an arguments bundle, or this line throws.
        eventid = getArguments().getString("eventid");

        container = (ViewGroup) getView().findViewById(R.id.container);

        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", com.paging.listview.R.string.loading));
        // Not cancelable, so the user cannot dismiss it while the add is running.
        dialog.setCancelable(false);

        // Needed, or onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem infoItem = menu.add(Menu.NONE, INFO, Menu.NONE, "info");
        infoItem.setIcon(com.melvovio.naseba7855.R.drawable.icon_question_nav);
        infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Either branch still falls through to super, whose return value is passed back.
        if (item.getItemId() == BACKTOLIST) {
            getActivity().finish();
        } else if (item.getItemId() == INFO) {
            Intent i = new Intent();
            i.putExtra("screen", "lead");
            Navigation.open(getActivity(), i, Navigation.HELP_SCREEN, Localization.getStringByName(getActivity(), "leadtracking_label_explain_navbar_title"));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Typed codes take the same path as camera scans.
     */
    @Override
    public void onManualInputReceived(@NonNull final String barcodeText) {
        newScan(barcodeText);
    }


    /**
     * Builds the display text after an add: the linked registrant's "firstname name", else the
     * address of a mailto: code, else a vCard's formatted name, else the raw code. A code "usr42"
     * is cleaned to "42", then looked up as "42", "usr42" and "USR42" in turn.
     */
    private void addScan(String scannedcode) {

        // Null becomes "" so the startsWith calls below do not throw.
        if (scannedcode == null)
            scannedcode = "";

        String cleanScannedcode = scannedcode;

        // Codes may carry a "usr"/"USR" prefix; look the lead up with and without it
        if (scannedcode.startsWith("usr"))
            cleanScannedcode = scannedcode.replaceFirst("usr", "");

        if (scannedcode.startsWith("USR"))
            cleanScannedcode = scannedcode.replaceFirst("USR", "");

        TCObject lead = DB.getFirstObject("leads", "scannedcode", cleanScannedcode);

        // The prefixed variants are tried only while no lookup has yet given a
        // scannedregistrantid.
        if (!lead.has("scannedregistrantid")) {
            lead = DB.getFirstObject("leads", "scannedcode", "usr" + cleanScannedcode);
        }

        if (!lead.has("scannedregistrantid")) {
            lead = DB.getFirstObject("leads", "scannedcode", "USR" + cleanScannedcode);
        }


        TCObject reg = DB.getFirstObject("registrant", "id", lead.get("scannedregistrantid"));


        if (reg.has("id")) {
            scannedcode = reg.get("firstname") + " " + reg.get("name");
        } else {
            if (scannedcode.toLowerCase().startsWith("mailto:")) {
                scannedcode = scannedcode.toLowerCase().replace("mailto:", "");
            }
            // Takes the first card's FN; if there is none, the raw vCard text is shown.
            if (scannedcode.startsWith("BEGIN:VCARD")) {
                VCard vcard = Ezvcard.parse(scannedcode).first();
                FormattedName fn = vcard.getFormattedName();
                if (fn != null) {
                    scannedcode = fn.getValue();
                }
            }
        }


        Activity activity = getActivity();
        if (activity != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);

            if (inflater != null) {
                final TextView tv = (TextView) inflater.inflate(com.melvovio.naseba7855.R.layout.view_scan_result, container, false);

                if (tv != null) {
                    tv.setText(String.format(Localization.getStringByName(getActivity(), "leadtracking_label_has_been_scanned_android", com.melvovio.naseba7855.R.string.has_been_scanned), scannedcode));

                    // Translucent green (alpha 0x99).
                    tv.setBackgroundColor(Color.parseColor("#994CAF50"));
                    container.addView(tv, 0);

                    // Sleeps four seconds off the UI thread, then removes the banner on the UI
                    // thread, but only if the fragment still has an activity.
                    Thread dismiss = new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(4000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            Activity activity = getActivity();

                            if (activity != null) {

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (container != null && tv != null) {
                                            container.removeView(tv);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    dismiss.start();
                }
            }
        }
        // Caps the stack at four banners: with five children, index 4 (the oldest) is removed.
        if (container.getChildCount() > 4) {
            container.removeViewAt(4);
        }

    }


    /**
     * Shows a red banner for a duplicate scan, with the same four-second removal and four-banner
     * cap as addScan.
     */
    private void allreadyScanned() {

        final TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(com.melvovio.naseba7855.R.layout.view_scan_result, container, false);
        tv.setText(Localization.getStringByName(getActivity(), "leadtracking_label_already_scanned", com.melvovio.naseba7855.R.string.you_have_allready_scanned));

        // Translucent red (alpha 0x99).
        tv.setBackgroundColor(Color.parseColor("#99F44336"));
        container.addView(tv, 0);

        Thread dismiss = new Thread() {
            public void run() {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                }

                Activity activity = getActivity();
                if (activity != null) {

                    if (container != null && tv != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                container.removeView(tv);
                            }
                        });
                    }
                }
            }
        };
        dismiss.start();
        if (container.getChildCount() > 4) {
            container.removeViewAt(4);
        }
    }

    @Override
    public void handleResult(@NonNull final Result rawResult) {
        String scannedcode = rawResult.getText();
        // Tracked before the duplicate check, so duplicate scans are tracked too.
        MixpanelHandler.INSTANCE.trackAction("scannedlead", "lead", "", scannedcode);

        newScan(scannedcode);
    }

    @NonNull
    private LeadRequest.LeadRequestListener addListener = new LeadRequest.LeadRequestListener() {

        @Override
        public void onComplete(@NonNull String scannedcode) {

            // Dismissed first, so the banner and any form are not left behind the dialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            addScan(scannedcode);

            String formid = UserModule.getLeadFormId(getActivity());

            // A stored string "null" counts as no form.
            if (formid != null && !formid.equals("null")) {

                TCObject form = DB.getFirstObject("forms", "id", formid);

                // Opens the form only if it exists locally, passing the scanned code as "barcode"
                // and the form title as the screen title.
                if (form.has("id")) {
                    Intent i = new Intent();
                    i.putExtra("formid", formid);
                    i.putExtra("barcode", scannedcode);
                    Navigation.open(getActivity(), i, Navigation.FORM, form.get("title"));
                }
            }
        }
    };

    /**
     * Restarts the camera after 250 ms so scanning resumes. It then counts non-deleted leads for
     * the code with and without a "usr"/"USR" prefix, and adds a new lead only when all three
     * counts are zero.
     */
    private void newScan(String scannedcode) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getActivity() != null) {
                    if (scanner != null)
                        scanner.startCamera();
                }
            }
        }, 250);


        String cleanScannedcode = scannedcode;

        if (scannedcode.startsWith("usr"))
            cleanScannedcode = scannedcode.replaceFirst("usr", "");

        if (scannedcode.startsWith("USR"))
            cleanScannedcode = scannedcode.replaceFirst("USR", "");

        // Only rows with deleted '0' count, so a deleted lead can be scanned and added again.
        int size = DB.getSize("leads", "deleted == '0' AND scannedcode", cleanScannedcode);
        if (size <= 0) {
            size = DB.getSize("leads", "deleted == '0' AND scannedcode", "usr" + cleanScannedcode);
        }
        if (size <= 0) {
            size = DB.getSize("leads", "deleted == '0' AND scannedcode", "USR" + cleanScannedcode);
        }
        if (size <= 0) {

            dialog.show();


            TCObject lead = new TCObject();
            // Stores the code as scanned, prefix included, not the cleaned form.
            lead.vars.put("scannedcode", scannedcode);
            lead.vars.put("eventid", eventid);

            // A scan that arrives while an add is running is not queued.
            if (!BackgroundTaskUtil.isOperationGoingOn(TASK_ID_LEAD_ADD)) {
                BackgroundTaskUtil.performOperation(this, TASK_ID_LEAD_ADD, lead);
            }

        } else {
            allreadyScanned();
        }
    }


    @Override
    public void preTask(final String taskId) {
    }

    /**
     * Adds the TCObject built in newScan; the outcome goes to addListener, not to the return
     * value, so postTask receives null.
     */
    @Override
    public Object performTask(final String taskId, final Object input) {
        LeadRequest.addLead(getActivity(), addListener, (TCObject) input);
        return null;
    }

    @Override
    public void postTask(String taskId, Object result) {

    }

    @Override
    public void cancelTask(String taskId, Object result) {

    }
}
