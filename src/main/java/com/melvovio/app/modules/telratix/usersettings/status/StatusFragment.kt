/*
 * Shows and edits a status text as the view side of a Mosby MVP pair. onCreate builds a Dagger
 * component before the superclass runs, and createPresenter takes its presenter from that
 * component. Once the view exists, the action bar and a progress dialog are set up. The presenter
 * is then asked to bind the layout to the database, and it fills the field through setStatus and
 * drives the dialog and toasts. The Save menu action hands the field's current text to the
 * presenter's updateStatus.
 */
package com.melvovio.app.modules.telratix.usersettings.status

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.ActionBarHelper
import com.melvovio.app.modules.telratix.util.TCAnalyticsHelper
import com.melvovio.naseba7855.R

class StatusFragment : MvpFragment<StatusView, StatusPresenter>(), StatusView {

    /**
     * Set in onCreateView. setStatus and the Save listener find the status field through it, so
     * both need the layout to be inflated first.
     */
    private lateinit var rootView: View

    /**
     * Stays null unless initViews found both an activity and a context. In that case showing and
     * dismissing do nothing, and isLoadingViewShowing reports false.
     */
    private var loadingDialog: ProgressDialog? = null

    /**
     * Left unset if onCreate runs without a context or an activity, and reading it in
     * createPresenter then throws.
     */
    private lateinit var statusComponent: StatusComponent


    override fun createPresenter(): StatusPresenter {
        return statusComponent.presenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate so the component exists before the presenter is
        // requested.
        injectDependencies()
        super.onCreate(savedInstanceState)
        // Without this the framework never calls onCreateOptionsMenu, so no Save item would
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_status, container, false)
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(Menu.NONE, SAVE_ITEM_ID, SAVE_ITEM_ORDER, com.telratix.loopdmodules.R.string.menu_item_save)
        val saveItem = menu.findItem(SAVE_ITEM_ID)
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        saveItem.setOnMenuItemClickListener {
            // The text is read when the item is clicked, not when the menu is built, so edits made
            // after creation are saved.
            presenter.updateStatus(
                rootView.findViewById<EditText>(R.id.statusText).text.toString()
            )
            return@setOnMenuItemClickListener true
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        presenter.bindLayoutWithDb()
    }

    fun initViews() {
        activity?.let { activity ->
            context?.let { context ->
                val actionBar = requireNotNull((activity as AppCompatActivity).supportActionBar)
                ActionBarHelper(context, actionBar).initActionbar(arguments)
                initLoadingView()
            }
        }
    }

    private fun initLoadingView() {
        loadingDialog = ProgressDialog(context)
        loadingDialog?.setTitle(com.paging.listview.R.string.loading)
        loadingDialog?.setIndeterminate(false)
        // Not cancelable by the user, so only dismissLoadingView closes it.
        loadingDialog?.setCancelable(false)
    }

    override fun setStatus(status: String) {
        this.rootView.findViewById<EditText>(R.id.statusText).setText(status)
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            // Runs on every resume, not just the first, passing the fragment's arguments.
            TCAnalyticsHelper(it).log(arguments)
        }
    }

    override fun showLoadingView() {
        loadingDialog?.show()
    }

    override fun dismissLoadingView() {
        loadingDialog?.dismiss()
    }

    override fun isLoadingViewShowing(): Boolean = loadingDialog?.isShowing ?: false

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) {
        GeneralUtil.showToast(context, text, resId, duration, *strParams)
    }

    private fun injectDependencies() {
        context?.let { context ->
            activity?.let {
                statusComponent = DaggerStatusComponent.builder()
                    .statusModule(StatusModule())
                    .userServiceModule(UserServiceModule(context))
                    .realmHandlerModule(RealmHandlerModule(context))
                    .tcDbServiceModule(TcDbServiceModule(context))
                    .build()
            }
        }
    }

    companion object {
        const val TAG = "StatusFragment"
        private const val SAVE_ITEM_ID = 1
        private const val SAVE_ITEM_ORDER = 1 + 10

        /**
         * Returns a bare Intent with no target component or extras.
         */
        fun getCallingIntent(): Intent {
            return Intent()
        }
    }
}
