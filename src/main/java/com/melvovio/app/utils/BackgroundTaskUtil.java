/*
 * A map from operation name to its running AsyncTask is shared by all callers and guarded by
 * synchronizing on the map itself. start stops any operation under the same name, records the new
 * one and runs it on the shared thread pool, so operations with different names run at the same
 * time. When an operation ends or is cancelled, it drops its own map entry and closes its dialog
 * before calling the task's postTask or cancelTask.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs named operations in the background: preTask before, performTask on a worker thread,
 * postTask with its result afterwards, or cancelTask when the operation is stopped. Only one
 * operation runs per name; starting a name again replaces the running one.
 */
public class BackgroundTaskUtil {

    /**
     * performTask runs on a worker thread and postTask or cancelTask on the main thread, so only
     * those two may touch views; the id lets one implementation serve several operations.
     */
    public interface IBackgroundTask {
        void preTask(String id);

        Object performTask(String id, Object input);

        void postTask(String id, Object output);

        void cancelTask(String id, Object input);

        Context getContext();
    }

    private static final Map<String, Operation> operations = new HashMap<>();

    public static void performOperation(IBackgroundTask task, String id, Object input) {
        start(new Operation(task, id, input, null));
    }

    public static void performOperationWithProgressDialog(IBackgroundTask task, String id, Object input) {
        performOperationWithProgressDialog(task, id, input, Localization.getStringByName(task.getContext(),
                "general_alert_message_loading", R.string.loading));
    }

    /**
     * The dialog shows only when the task's context is an activity; it closes when the operation
     * ends or is stopped.
     */
    public static void performOperationWithProgressDialog(IBackgroundTask task, String id, Object input, String message) {
        start(new Operation(task, id, input, message));
    }

    public static boolean isOperationGoingOn(String id) {
        synchronized (operations) {
            return operations.containsKey(id);
        }
    }

    public static void stopOperation(String id) {
        Operation operation;
        synchronized (operations) {
            // Removed under the lock first, so isOperationGoingOn turns false at once even though
            // the cancelled task finishes later.
            operation = operations.remove(id);
        }
        if (operation != null) {
            // cancel(true) may interrupt the worker; the result of performTask is then dropped,
            // and cancelTask runs instead of postTask.
            operation.cancel(true);
        }
    }

    private static void start(Operation operation) {
        stopOperation(operation.id);
        synchronized (operations) {
            operations.put(operation.id, operation);
        }
        operation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class Operation extends AsyncTask<Void, Void, Object> {
        private final IBackgroundTask task;
        private final String id;
        private final Object input;
        private final String message;
        private ProgressDialog dialog;

        Operation(IBackgroundTask task, String id, Object input, String message) {
            this.task = task;
            this.id = id;
            this.input = input;
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            Context context = task.getContext();
            if (message != null && context instanceof Activity) {
                dialog = new ProgressDialog(context);
                dialog.setMessage(message);
                // Not cancelable, so the back key cannot close it while the work runs.
                dialog.setCancelable(false);
                dialog.show();
            }
            task.preTask(id);
        }

        @Override
        protected Object doInBackground(Void... voids) {
            return task.performTask(id, input);
        }

        @Override
        protected void onPostExecute(Object output) {
            finish();
            task.postTask(id, output);
        }

        @Override
        protected void onCancelled() {
            finish();
            task.cancelTask(id, input);
        }

        private void finish() {
            synchronized (operations) {
                // Removes the entry only if it is still this task's, so a replaced task that ends
                // late does not drop the newer one started under the same id.
                if (operations.get(id) == this) {
                    operations.remove(id);
                }
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
