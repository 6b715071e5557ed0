package com.melvovio.app.modules.checkin;

import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.view.View;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

/**
 * Base of the screens that check a registrant in or out with a button: the operation runs in the
 * background (performTask of the subclass calls perform*Operation) with a progress dialog, and
 * leaves its outcome on the registrant as "result" (a CheckinUtil.RESULT_ code) and, on failure,
 * "error" (the server's text) for postTask. The error panel (view_error) closes with bt_close_error.
 */
public abstract class CheckInBaseFragment extends BaseFragment implements BackgroundTaskUtil.IBackgroundTask {

    private static final String TASK_CHECK_IN = "TASK_CHECK_IN";
    private static final String TASK_CHECK_OUT = "TASK_CHECK_OUT";
    private static final String ACCESS_DENIED = "Permission denied! Session is restricted for this registrant.";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View close = view.findViewById(R.id.bt_close_error);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideError();
                }
            });
        }
    }

    public void processCheckIn(Object param) {
        BackgroundTaskUtil.performOperationWithProgressDialog(this, TASK_CHECK_IN, param);
    }

    public void processCheckout(Object param) {
        BackgroundTaskUtil.performOperationWithProgressDialog(this, TASK_CHECK_OUT, param);
    }

    /**
     * A new operation closes the panel of the last error.
     */
    @Override
    public void preTask(String id) {
        hideError();
    }

    /**
     * A stopped operation leaves its outcome unknown.
     */
    @Override
    public void cancelTask(String id, Object input) {
        Toast.makeText(getContext(), Localization.getStringByName(getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
    }

    private void hideError() {
        View error = getView() == null ? null : getView().findViewById(R.id.view_error);
        if (error != null) {
            error.setVisibility(View.GONE);
        }
    }

    @WorkerThread
    protected void performCheckInOperation(String parenttype, String parentid, TCObject registrant) {
        new CheckinUtil(getContext(), parenttype, parentid).checkin(registrant.get("scancode"), new Outcome(registrant, true));
    }

    @WorkerThread
    protected void performCheckOutOperation(String parenttype, String parentid, TCObject registrant) {
        new CheckinUtil(getContext(), parenttype, parentid).checkout(registrant.get("scancode"), new Outcome(registrant, false));
    }

    /**
     * Called back on this worker thread (CheckinRequest answers on the thread that asked).
     */
    private class Outcome implements CheckinUtil.ScanDoneCallback {
        private final TCObject registrant;
        private final boolean checkin;

        Outcome(TCObject registrant, boolean checkin) {
            this.registrant = registrant;
            this.checkin = checkin;
        }

        @Override
        public void scanDone(String scanCode, boolean already) {
            registrant.put("result", checkin
                    ? (already ? CheckinUtil.RESULT_ALREADY_CHECK_IN : CheckinUtil.RESULT_CHECK_IN_SUCCESS)
                    : (already ? CheckinUtil.RESULT_ALREADY_CHECK_OUT : CheckinUtil.RESULT_CHECK_OUT_SUCCESS));
        }

        @Override
        public void scanError(String id, String scanCode, String error) {
            if (CheckinUtil.RESULT_ACCESS_DENIED.equals(error) || ACCESS_DENIED.equalsIgnoreCase(error)) {
                registrant.put("result", CheckinUtil.RESULT_ACCESS_DENIED);
            } else {
                registrant.put("result", CheckinUtil.RESULT_FAILED);
                registrant.put("error", CheckinUtil.RESULT_INVALID_REGISTRANT.equals(error) ? "Invalid registrant" : error);
            }
        }

        @Override
        public void internetRequired() {
            registrant.put("result", CheckinUtil.RESULT_FAILED);
            registrant.put("error", Localization.getStringByName(getContext(), "general_alert_message_please_check_your_connection"));
        }
    }
}
