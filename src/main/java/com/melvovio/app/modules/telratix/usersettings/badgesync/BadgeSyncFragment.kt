/*
 * Shows a badge sync screen whose presenter drives which of three panels is visible, while the
 * fragment handles Android plumbing such as menus, theming and the Bluetooth enable prompt.
 * Dependencies come from a Dagger component built in onCreate, and createPresenter reads that
 * component, so the build must come first. The presenter detects between onResume and onPause and
 * reports back through the BadgeSyncView methods. When the presenter needs Bluetooth, the fragment
 * launches the system enable dialog, keeps the callback, and either runs it or closes the page
 * depending on the result.
 */
package com.melvovio.app.modules.telratix.usersettings.badgesync

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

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

/**
 * Fragment to handle syncing user data with a badge
 */

class BadgeSyncFragment : MvpFragment<BadgeSyncView, BadgeSyncPresenter>(), BadgeSyncView {
    private lateinit var rootView: View
    /**
     * Holds the presenter's continuation only while the enable dialog is open; onActivityResult
     * clears it after either outcome.
     */
    private var enableBluetoothCallback: (() -> Unit)? = null
    private lateinit var badgeSyncComponent: BadgeSyncComponent
    private var fragmentUtil : FragmentUtil ? = null

    companion object {
        const val TAG = "BadgeSyncFragment"
        /**
         * Menu item ids and activity request codes are separate namespaces, so DONE_ITEM_ID and
         * REQUEST_ENABLE_BT can both be 1.
         */
        private val DONE_ITEM_ID: Int = 1
        private val DONE_ITEM_ORDER: Int = 11
        private val REQUEST_ENABLE_BT = 1
        /**
         * Each read builds a new, empty Intent with no extras or target.
         */
        val callingIntent: Intent
            get() {
                val callingIntent = Intent()
                return callingIntent
            }
    }

    /**
     * If context or activity is still null, this returns without setting badgeSyncComponent, and
     * the later createPresenter call would then hit an uninitialized lateinit.
     */
    private fun injectDependencies() {
        val context = this.context ?: return
        val activity = this.activity ?: return
        this.badgeSyncComponent = DaggerBadgeSyncComponent.builder()
            .fragmentUtilModule(FragmentUtilModule(this))
            .badgeSyncModule(BadgeSyncModule(context))
            .userServiceModule(UserServiceModule(context))
            .realmHandlerModule(RealmHandlerModule(context))
            .tcDbServiceModule(TcDbServiceModule(context))
            .rxPermissionsModule(RxPermissionsModule(activity))
            .build()
        this.fragmentUtil = this.badgeSyncComponent.fragmentUtil()
    }

    /**
     * Needs injectDependencies to have run, because badgeSyncComponent is lateinit.
     */
    override fun createPresenter(): BadgeSyncPresenter = badgeSyncComponent.presenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the component exists before the MVP base class can ask for
        // the presenter.
        injectDependencies()
        super.onCreate(savedInstanceState)
        // Without this flag, onCreateOptionsMenu is never called and the Done item does not
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.rootView = inflater.inflate(R.layout.telratix_fragment_badge_sync, container, false)
        return this.rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(0, BadgeSyncFragment.DONE_ITEM_ID, BadgeSyncFragment.DONE_ITEM_ORDER, com.telratix.loopdmodules.R.string.menu_item_done)
        val doneItem = menu.findItem(BadgeSyncFragment.DONE_ITEM_ID)
        doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        doneItem.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            // Returning true consumes the click, so the host activity's menu handler does not see
            // it.
            override fun onMenuItemClick(item: MenuItem): Boolean {
                closePage()
                return true
            }

        })
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTheme()
        initViews()
    }

    fun initTheme() {
        // The two badge icons take the theme colour from LO, while the sync layout is fixed to
        // black.
        ViewThemeHelper.changeViewColor(rootView, LO.getLo("buttonBackgroundColor"), intArrayOf(R.id.badgeIcon, R.id.badgeSyncingIcon))
        ViewThemeHelper.changeViewColor(rootView, Color.BLACK, intArrayOf(R.id.syncBadgeLayout))
    }

    fun initViews() {
        // Requires the host to be an AppCompatActivity with a support action bar; requireNotNull
        // throws if the bar is null.
        var actionBarHelper = ActionBarHelper(context, requireNotNull((this.activity as AppCompatActivity).supportActionBar))
        actionBarHelper.initActionbar(arguments)
    }

    override fun onResume() {
        // Detection starts here and stops in onPause, so it only runs while the fragment is in the
        // foreground.
        presenter.startDetecting()

        super.onResume()

        if (context != null) {
            TCAnalyticsHelper(context!!).log(arguments)
        }
    }

    override fun onPause() {
        super.onPause()
        presenter.stopDetecting()
    }

    /**
     * Each of the three show methods makes exactly one panel visible and hides the other two.
     */
    override fun showPlaceBadgeView() {
        rootView.findViewById<LinearLayout>(R.id.placeBadgeView).visible()
        rootView.findViewById<LinearLayout>(R.id.badgeSyncingView).gone()
        rootView.findViewById<LinearLayout>(R.id.syncBadgeCompletedView).gone()
    }

    override fun showSyncingView() {
        rootView.findViewById<LinearLayout>(R.id.placeBadgeView).gone()
        rootView.findViewById<LinearLayout>(R.id.badgeSyncingView).visible()
        rootView.findViewById<LinearLayout>(R.id.syncBadgeCompletedView).gone()
    }

    override fun showSyncCompletedView() {
        rootView.findViewById<LinearLayout>(R.id.placeBadgeView).gone()
        rootView.findViewById<LinearLayout>(R.id.badgeSyncingView).gone()
        rootView.findViewById<LinearLayout>(R.id.syncBadgeCompletedView).visible()
    }

    override fun requestEnableBluetooth(callback : () -> Unit) {
        enableBluetoothCallback = callback

        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
    }

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any?) {
        GeneralUtil.showToast(context, text, resId, duration, *strParams)
    }

    override fun closePage() {
        // Guards against finishing when the fragment has already been detached, for example when a
        // late presenter callback arrives.
        if (this.isAdded && activity != null) {
            activity!!.finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // A RESULT_CANCELED result (0) closes the page. Any other code, such as RESULT_OK
            // (-1), resumes the presenter through the stored callback.
            if (resultCode == Activity.RESULT_CANCELED) {
                closePage()
            } else {
                this.enableBluetoothCallback?.invoke()
            }
            enableBluetoothCallback = null
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
