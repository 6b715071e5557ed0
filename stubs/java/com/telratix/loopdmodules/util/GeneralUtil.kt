// Stand-in for the Telratix modules library's GeneralUtil: toasts, croutons, vibration, keyboard, screen and intents.
package com.telratix.loopdmodules.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Vibrator
import android.support.annotation.StringRes
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

object GeneralUtil {
    private const val CROUTON_DURATION_MS = 3000L
    private const val CROUTON_COLOR = 0xFFD32F2F.toInt()

    /** Shows text, or else the string resource formatted with strParams; nothing when neither is given. */
    fun showToast(context: Context?, text: String?, @StringRes resId: Int?, duration: Int, vararg strParams: Any?) {
        context ?: return
        val message = message(context, text, resId, strParams) ?: return
        Toast.makeText(context, message, duration).show()
    }

    /**
     * Shows the message for a few seconds in a coloured bar at the top of the container, or of the activity's
     * content when there is none.
     */
    fun showCrouton(activity: Activity?, text: String?, @StringRes resId: Int?, container: ViewGroup?, vararg strParams: Any?) {
        activity ?: return
        val message = message(activity, text, resId, strParams) ?: return
        val parent = container ?: activity.findViewById(android.R.id.content) as ViewGroup
        val padding = convertDpToPixel(12f, activity).toInt()
        val crouton = TextView(activity).apply {
            this.text = message
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(CROUTON_COLOR)
            setPadding(padding, padding, padding, padding)
        }
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (parent is LinearLayout) parent.addView(crouton, 0, params) else parent.addView(crouton, params)
        crouton.postDelayed({ parent.removeView(crouton) }, CROUTON_DURATION_MS)
    }

    fun vibrate(context: Context?, durationMs: Long = 200L) {
        (context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrate(durationMs)
    }

    fun haveInternet(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }

    fun hideSoftKeyboard(view: View?) {
        view ?: return
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun getScreenSize(activity: Activity): DisplayMetrics {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        return metrics
    }

    fun convertDpToPixel(dp: Float, context: Context): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    fun generateViewIdDependOnSDKVersion(): Int = View.generateViewId()

    fun composeEmail(activity: Activity, to: String, subject: String, body: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body)
        activity.startActivity(Intent.createChooser(intent, null))
    }

    fun composePhoneCall(activity: Activity?, number: String) {
        activity?.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))))
    }

    private fun message(context: Context, text: String?, resId: Int?, strParams: Array<out Any?>): String? =
            text ?: resId?.let { context.getString(it, *strParams) }
}
