/*
 * Hosts the badge-contacts download screen as a Mosby MVP view. A Dagger component built in
 * onCreate supplies the presenter, and the presenter drives the screen through the view methods.
 * Detection starts in onResume and stops in onPause, so it runs only while the screen is in the
 * foreground. The presenter switches between three panels (place badge, syncing, completed), asks
 * for Bluetooth through a system dialog whose result comes back in onActivityResult, and shows
 * retry dialogs and toasts. The Done menu item and a cancelled Bluetooth request both finish the
 * host activity.
 */
package com.melvovio.app.modules.telratix.usersettings.badgecontacts

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.RxPermissionsModule
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.visible
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.ActionBarHelper
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.modules.telratix.util.TCAnalyticsHelper
import com.melvovio.app.utils.LO
import com.melvovio.naseba7855.R

import kotlinx.android.synthetic.main.loopd_fragment_download_badge_contacts.view.*

class DownloadBadgeContactsFragment : MvpFragment<DownloadBadgeContactsView,DownloadBadgeContactsPresenter>(),
    DownloadBadgeContactsView {

    private lateinit var downloadBadgeContactsComponent:DownloadBadgeContactsComponent
    private lateinit var rootView: View
    // Set by requestEnableBluetooth and consumed in onActivityResult; holding it across the
    // activity round trip lets the presenter continue once Bluetooth is on.
    private var enableBluetoothCallback: (() -> Unit)? = null

    private var fragmentUtil:FragmentUtil?=null

    companion object {
        const val TAG: String = "DownloadBadgeContactsFragment"

        private const val REQUEST_ENABLE_BT: Int = 1
        private const val DONE_ITEM_ORDER: Int = 11
        private const val DONE_ITEM_ID: Int = 1

        /**
         * Returns a fresh, empty Intent on every access.
         */
        val callingIntent: Intent
            get() {
                return Intent()
            }
    }

    // Builds the component only when both context and activity are present; otherwise the lateinit
    // component stays unset and createPresenter would throw UninitializedPropertyAccessException.
    private fun injectDependencies(){
        context?.let{ context ->
            activity?.let { activity->
                downloadBadgeContactsComponent = DaggerDownloadBadgeContactsComponent.builder()
                    .fragmentUtilModule(FragmentUtilModule(this))
                    .downloadBadgeContactsModule(DownloadBadgeContactsModule(context))
                    .userServiceModule(UserServiceModule(context))
                    .realmHandlerModule(RealmHandlerModule(context))
                    .tcDbServiceModule(TcDbServiceModule(context))
                    .rxPermissionsModule(RxPermissionsModule(activity))
                    .build()

                fragmentUtil=downloadBadgeContactsComponent.fragmentUtil()
            }
        }
    }
    override fun createPresenter(): DownloadBadgeContactsPresenter {
        return downloadBadgeContactsComponent.presenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes first so the component exists by the time the MVP base calls
        // createPresenter.
        injectDependencies()
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu would not be called and the Done item
        // would not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_download_badge_contacts, container, false)
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(Menu.NONE, DONE_ITEM_ID, DONE_ITEM_ORDER, com.telratix.loopdmodules.R.string.menu_item_done)
        val doneMenuItem: MenuItem = menu.findItem(DONE_ITEM_ID)
        doneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Done is always shown in the action bar; its listener returns true to consume the click
        // after closing the page.
        doneMenuItem.setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener{
            closePage()
            true
        })

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTheme()
        initViews()
    }

    fun initTheme(){
        ViewThemeHelper.changeViewColor(rootView, LO.getLo("buttonBackgroundColor"), R.id.badgeIcon, R.id.badgeLoadingIcon)
        ViewThemeHelper.changeViewColor(rootView, Color.BLACK, R.id.downloadBadgeContactsLayout)
    }

    // Expects the host to be an AppCompatActivity with a support action bar; otherwise the cast or
    // requireNotNull throws before the bar is configured from the fragment arguments.
    fun initViews(){
        (activity as AppCompatActivity).let { activity ->
            val supportActionBar = requireNotNull(activity.supportActionBar)
            ActionBarHelper(context, supportActionBar).initActionbar(arguments)
        }
    }

    override fun onResume() {
        // Detection starts before super.onResume and stops after super.onPause, pairing the two
        // across every foreground period.
        presenter.startDetecting()
        super.onResume()

        context?.let{context ->
            TCAnalyticsHelper(context).log(arguments)
        }
    }

    override fun onPause() {
        super.onPause()
        presenter.stopDetecting()
    }

    // Each of the three show methods makes exactly one panel visible and hides the other two.
    override fun showPlaceBadgeView() {
        rootView.placeBadgeView.visible()
        rootView.badgeLoadingView.gone()
        rootView.downloadContactsCompletedView.gone()
    }

    override fun showSyncingView() {
        rootView.placeBadgeView.gone()
        rootView.badgeLoadingView.visible()
        rootView.downloadContactsCompletedView.gone()
    }

    override fun showSyncCompletedView() {
        rootView.placeBadgeView.gone()
        rootView.badgeLoadingView.gone()
        rootView.downloadContactsCompletedView.visible()
    }

    override fun requestEnableBluetooth(callback: () -> Unit) {
        enableBluetoothCallback = callback

        val enableBtIntent: Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
    }

    override fun showPositiveRetryAlertDialog(text: String?, resId: Int?) {
        activity?.let { activity ->
            if(isAdded) {

                var messageText = text

                // A non-null resId overrides text, so with both given the dialog title is the
                // resource string; the isAdded check keeps getString from running on a detached
                // fragment.
                if(resId != null){
                    messageText = getString(resId)
                }

                // Pressing OK calls the presenter's delayed restart of detection.
                AlertDialog.Builder(activity)
                    .setTitle(messageText)
                    .setPositiveButton(com.telratix.loopdmodules.R.string.ok, DialogInterface.OnClickListener { _, _ ->
                        presenter.startDetectingWithDelay()
                    })
                    .show()
            }
        }
    }

    // Delegates to GeneralUtil with the same text-or-resource pair and format arguments, and does
    // nothing once the fragment has no context.
    override fun showToast(text: String?, @StringRes resId: Int?, duration: Int, vararg strParams: Any) {
        context?.let { context ->
            GeneralUtil.showToast(context, text, resId, duration, *strParams)
        }
    }

    override fun closePage() {
        if(isAdded) {
            activity?.finish()
        }
    }

    override fun haveInternet(): Boolean {
        return GeneralUtil.haveInternet(context)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the Bluetooth request is handled here: a cancelled dialog closes the screen, and
        // any other result code runs the stored callback.
        if(requestCode == REQUEST_ENABLE_BT){
            if(resultCode == Activity.RESULT_CANCELED){
                closePage()
            }else{
                enableBluetoothCallback?.invoke()
            }

            // Cleared after either outcome so a later result cannot invoke a stale callback.
            enableBluetoothCallback = null
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
