package com.melvovio.app.modules.telratix.util

import android.content.Context
import android.os.Bundle

import com.melvovio.app.utils.Event
import com.melvovio.tcanalytics.TCAnalytics

/**
 * Logs a page view of a Telratix screen, as BaseFragment does for the others: the screen's "loggingpath"
 * argument, when it has one, in the current event.
 */
class TCAnalyticsHelper(private val context: Context) {

    fun log(args: Bundle?) {
        args?.getString("loggingpath")?.let {
            TCAnalytics.log(context, it, "", Event.getInstance().id)
        }
    }
}
