package com.melvovio.app.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.melvovio.app.utils.database.DB;

/**
 * Keeps the data for offline check-in: all registrants of the event with their categories and seats,
 * and the event's check-ins.
 */
public class SyncUtil {

    /**
     * Downloads (registrant/offline) and stores the data when the event supports offline check-in, then
     * records the time of the sync.
     */
    @WorkerThread
    public static void offlineCheckinsSync(@NonNull Context context, String eventId) {
        if (eventId == null || !DB.getFirstObject("checkinsettings", "eventid", eventId).get("supportofflinebehaviour", "0").equals("1")) {
            return;
        }
        RequestBuilder builder = new RequestBuilder(context, "registrant/offline")
                .addParameter("eventid", eventId)
                .disableErrorDialog()
                .parseResponseToLocalDB();
        // The event's registrants and their data are replaced (check-ins are merged: unsent ones stay).
        for (String table : new String[]{"registrant", "registrantcategory", "registranteseatingdata", "personal_download"}) {
            builder.updateClauseForTable(table, "eventid = ?", new String[]{eventId});
        }
        builder.executeOnCurrentThread();
        if (builder.getProcessedData().containsKey("registrant")) {
            SharedPreferenceHelper.OfflineCheckIn.updateLastSyncTime(context, eventId);
        }
    }
}
