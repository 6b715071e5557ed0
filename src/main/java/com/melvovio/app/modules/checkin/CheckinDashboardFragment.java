/*
 * Shows how many people are checked in to a parent item, measured against the session's
 * registration count when one exists. Where the event's check-in settings allow it, a panel for
 * offline check-in is shown as well. Both widgets are rebuilt on every resume from the database
 * and from a per-event offline flag in shared preferences. Long work runs through
 * BackgroundTaskUtil, which calls preTask, performTask and postTask with one of two task ids. The
 * download task fetches registrants and check-ins and turns offline mode on once it finishes; the
 * sync task pushes check-ins when offline mode is switched off.
 */
package com.melvovio.app.modules.checkin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.util.CheckinRequest;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.SyncUtil;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

public class CheckinDashboardFragment extends BaseFragment implements BackgroundTaskUtil.IBackgroundTask {

    private static final String LOCALIZATION_DOWNLOADING = "checkin_label_downloading";
    private static final String LOCALIZATION_DOWNLOADED = "checkin_label_downloaded";
    private static final String LOCALIZATION_DOWNLOADED_TIMESTAMP = "checkin_label_last_sync";
    private static final String LOCALIZATION_DOWNLOAD_ALL_REGISTRANTS = "checkin_label_download_all_registrants";

    /**
     * Task ids passed to BackgroundTaskUtil and matched in preTask, performTask and postTask to
     * tell the two jobs apart.
     */
    private static final String TASK_DOWNLOAD_OFFLINE = "download_registrants_and_checkins";
    private static final String TASK_SYNC = "TASK_SYNC";

    /**
     * The flag is stored per event id, so each event keeps its own offline setting.
     */
    private boolean hasOfflineModeEnabled() {
        return SharedPreferenceHelper.OfflineCheckIn.hasOfflineModeEnabled(getContext(), Event.getInstance().getId());
    }

    /**
     * Root view, kept across onCreateView calls so it can be reused.
     */
    private View v;
    private String parenttype;
    private String parentid;

    @NonNull
    public static CheckinDashboardFragment newInstance(String parenttype, String parentid) {
        // The fields are set directly and also copied into the arguments, which onCreateView reads
        // back so the values survive the system recreating the fragment.
        CheckinDashboardFragment fr = new CheckinDashboardFragment();
        fr.parenttype = parenttype;
        fr.parentid = parentid;
        Bundle args = new Bundle();
        args.putString("parenttype", parenttype);
        args.putString("parentid", parentid);
        fr.setArguments(args);
        return fr;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            parenttype = getArguments().getString("parenttype");
            parentid = getArguments().getString("parentid");
        }
        // Only a view that is still attached to a parent is reused, after being detached from it;
        // a missing or detached view is inflated anew.
        if (v == null || v.getClass() == ViewGroup.class || v.getParent() == null) {
            v = inflater.inflate(R.layout.fragment_checkin_dashboard, container, false);
        } else {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        Localization.setText(v, R.id.dashboard_text, "checkin_label_total_checkins");
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both widgets are rebuilt on each resume, so the counts and the offline state are read
        // fresh every time the fragment comes back.
        setupWidget();
        setupOfflineWidget();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupOfflineWidget() {
        // A missing settings value defaults to "0", which hides the offline panel.
        if (DB.getFirstObject("checkinsettings", "eventid", Event.getInstance().getId()).get("supportofflinebehaviour", "0").equals("0")) {
            // offline check-in is not supported for this event
            v.findViewById(R.id.offline_container).setVisibility(View.GONE);
        } else {

            ImageView offlineRefreshIcon = (ImageView) v.findViewById(R.id.offline_refresh_icon);
            offlineRefreshIcon.setImageDrawable(UI.getColorOverlay(getContext(), R.drawable.ic_sync, LO.getLo("navbarColor")));
            offlineRefreshIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The refresh icon starts the same download as switching offline mode on.
                    BackgroundTaskUtil.performOperation(CheckinDashboardFragment.this, TASK_DOWNLOAD_OFFLINE, null);
                }
            });

            ((TextView) v.findViewById(R.id.offline_subtitle)).setText(getSubtitle());
            SwitchCompat offlineUsage = (SwitchCompat) v.findViewById(R.id.offline_switch);
            // The stored flag is applied before the new listener is attached, so that listener
            // does not react to it.
            offlineUsage.setChecked(hasOfflineModeEnabled());
            offlineUsage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Switching on does not save the flag here; postTask stores offline mode as
                    // enabled only after the download completes.
                    if (isChecked) {
                        if (Check.isConnectedToInternet(getContext())) {
                            BackgroundTaskUtil.performOperation(CheckinDashboardFragment.this, TASK_DOWNLOAD_OFFLINE, null);
                        } else {
                            Toast.makeText(buttonView.getContext(), Localization.getStringByName(buttonView.getContext(), "general_alert_message_please_check_your_connection"), Toast.LENGTH_SHORT).show();
                            // Resetting the switch fires this listener again with false, which
                            // runs the switch-off branch below and stores offline mode as off.
                            buttonView.setChecked(false);
                        }
                    } else {
                        // hide the download controls, leave offline mode and sync pending check-ins
                        v.findViewById(R.id.offline_subtitle).setVisibility(View.GONE);
                        v.findViewById(R.id.offline_refresh_icon).setVisibility(View.GONE);
                        SharedPreferenceHelper.OfflineCheckIn.setOfflineMode(getContext(), Event.getInstance().getId(), isChecked);
                        // Rebuilds the panel from the flag just saved; the switch already matches
                        // it, so no listener fires.
                        setupOfflineWidget();
                        // Without a connection, no upload is started here.
                        if (Check.isConnectedToInternet(getContext())) {
                            performSync(getContext().getApplicationContext());
                        }
                    }
                }
            });
            // Both branches set the same title; only the subtitle and the refresh icon change
            // visibility.
            if (hasOfflineModeEnabled()) {
                Localization.setText(v, R.id.offline_title, LOCALIZATION_DOWNLOAD_ALL_REGISTRANTS);
                v.findViewById(R.id.offline_subtitle).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.offline_subtitle)).setText(getSubtitle());
                v.findViewById(R.id.offline_refresh_icon).setVisibility(View.VISIBLE);
            } else {
                Localization.setText(v, R.id.offline_title, LOCALIZATION_DOWNLOAD_ALL_REGISTRANTS);
                v.findViewById(R.id.offline_subtitle).setVisibility(View.GONE);
                v.findViewById(R.id.offline_refresh_icon).setVisibility(View.GONE);
            }
        }
    }

    private void performSync(Context context) {
        // The upload runs behind a progress dialog, so preTask and postTask have no UI work for
        // this task.
        BackgroundTaskUtil.performOperationWithProgressDialog(this, TASK_SYNC, null, Localization.getStringByName(context.getApplicationContext(), "photosharer_alert_message_uploading"));
    }

    public void setupWidget() {
        View widget = v.findViewById(R.id.widget);
        View noContent = v.findViewById(R.id.no_content);

        // "-" marks an unknown total and stays in place for any parent type other than session.
        String total = "-";

        CheckinUtil util = new CheckinUtil(getActivity(), parenttype, parentid);
        int checkins = util.getCheckedInCount();

        // Only sessions supply a total, taken from their regcount column.
        if (parenttype.equals("session")) {
            total = DB.getFirstObject("sessions", "id", parentid).get("regcount", "-");
        }

        // A count of zero or below shows the empty view instead of the widget.
        if (checkins <= 0) {
            noContent.setVisibility(View.VISIBLE);
            widget.setVisibility(View.GONE);
        } else {
            noContent.setVisibility(View.GONE);
            widget.setVisibility(View.VISIBLE);

            ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            // Progress tinting needs API 21; older devices keep the default bar colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressBar.setProgressTintList(ColorStateList.valueOf(LO.getLo("buttonBackgroundColor")));
            }

            // With no usable total, the count is shown alone over a full bar. For example, 12
            // check-ins with total "-" show "12" at 100 of 100, which also avoids a bar maximum of
            // zero.
            if (total.equals("-") || total.equals("0")) {
                ((TextView) v.findViewById(R.id.total_counter)).setText(String.valueOf(checkins));
                progressBar.setMax(100);
                progressBar.setProgress(100);
            } else {
                // For example, regcount "40" and 12 check-ins give a bar at 12 of 40 and the text
                // "12/40"; a non-numeric regcount makes parseInt throw.
                int iTotal = Integer.parseInt(total);
                int iCheckins = checkins;
                progressBar.setMax(iTotal);
                progressBar.setProgress(iCheckins);
                ((TextView) v.findViewById(R.id.total_counter)).setText(checkins + "/" + total);
            }
        }
    }

    @Override
    public void preTask(String id) {
        // Only the download task changes the panel before it runs; the sync task relies on its
        // progress dialog.
        if (TASK_DOWNLOAD_OFFLINE.equals(id)) {
            // The switch is disabled while downloading so offline mode cannot be toggled
            // mid-download.
            v.findViewById(R.id.offline_switch).setEnabled(false);
            Localization.setText(v, R.id.offline_subtitle, LOCALIZATION_DOWNLOADING);
            v.findViewById(R.id.offline_subtitle).setVisibility(View.VISIBLE);
            v.findViewById(R.id.offline_progress_bar).setVisibility(View.VISIBLE);
            v.findViewById(R.id.offline_refresh_icon).setVisibility(View.GONE);
        }
    }

    @Override
    public Object performTask(String id, Object input) {
        // Both jobs return null, and postTask does not use the output.
        if (TASK_DOWNLOAD_OFFLINE.equals(id)) {
            SyncUtil.offlineCheckinsSync(getContext(), Event.getInstance().getId());
        } else if (TASK_SYNC.equals(id)) {
            CheckinRequest.sync(getContext().getApplicationContext(), true);
        }
        return null;
    }

    private String getSubtitle() {
        String localTimestamp = SharedPreferenceHelper.OfflineCheckIn.getLastSyncTime(getContext(), Event.getInstance().getId());
        // Without a stored sync time the subtitle shows the downloading label; otherwise it joins
        // the downloaded label, " - ", the last-sync label, ": " and the stored time.
        return StringUtil.isNullOREmpty(localTimestamp) ?
                Localization.getStringByName(getContext(), LOCALIZATION_DOWNLOADING) :
                Localization.getStringByName(getContext(), LOCALIZATION_DOWNLOADED) + " - " + Localization.getStringByName(getContext(), LOCALIZATION_DOWNLOADED_TIMESTAMP) + ": " + localTimestamp;
    }

    @Override
    public void postTask(String id, Object output) {
        if (TASK_DOWNLOAD_OFFLINE.equals(id)) {
            v.findViewById(R.id.offline_switch).setEnabled(true);
            // Offline mode is enabled here whether the download began from the switch or from the
            // refresh icon. The panel is then rebuilt, and its subtitle, progress bar and refresh
            // icon are set to the finished state.
            SharedPreferenceHelper.OfflineCheckIn.setOfflineMode(getContext(), Event.getInstance().getId(), true);
            setupOfflineWidget();
            ((TextView) v.findViewById(R.id.offline_subtitle)).setText(getSubtitle());
            v.findViewById(R.id.offline_subtitle).setVisibility(View.VISIBLE);
            v.findViewById(R.id.offline_progress_bar).setVisibility(View.GONE);
            v.findViewById(R.id.offline_refresh_icon).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void cancelTask(String id, Object output) {
        // do nothing
    }
}
