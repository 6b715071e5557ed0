/*
 * Shows the user's interests as a list of tag views and lets them add or delete entries through a
 * Mosby MVP presenter that Dagger supplies. The presenter drives the screen through the
 * InterestsView callbacks: it swaps the Edit and Done menu items, shows or hides the input bar and
 * the delete buttons, replaces the tag list and shows or hides a loading dialog. The fragment
 * passes user actions back to it: tapping Edit, tapping Done with the typed text, and tapping a
 * tag's delete button with that tag's index.
 */
package com.melvovio.app.modules.telratix.usersettings.interests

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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.inflate
import com.telratix.loopdmodules.util.visible
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.ActionBarHelper
import com.melvovio.app.modules.telratix.util.TCAnalyticsHelper
import com.melvovio.app.utils.LO
import com.melvovio.naseba7855.R

import kotlinx.android.synthetic.main.loopd_fragment_interests.view.*
import org.apmem.tools.layouts.FlowLayout

class InterestsFragment : MvpFragment<InterestsView, InterestsPresenter>(), InterestsView {
    /**
     * Read by onCreateOptionsMenu to decide which of Edit or Done is visible; only
     * showEditActionButton and showDoneActionButton change it.
     */
    private var isEditMode = false
    private lateinit var rootView: View
    private lateinit var interestsComponent: InterestsComponent
    private var loadingDialog: ProgressDialog? = null

    /**
     * Builds the component only when both context and activity are present. Otherwise
     * interestsComponent stays uninitialised, and createPresenter throws
     * UninitializedPropertyAccessException.
     */
    private fun injectDependencies() {
        context?.let { context ->
            if (null != activity) {
                val daggerInterestsComponent = DaggerInterestsComponent.builder()
                        .interestsModule(InterestsModule())
                        .userServiceModule(UserServiceModule(context))
                        .realmHandlerModule(RealmHandlerModule(context))
                        .tcDbServiceModule(TcDbServiceModule(context))
                        .build()
                interestsComponent = daggerInterestsComponent
            }
        }
    }

    override fun createPresenter(): InterestsPresenter {
        return interestsComponent.presenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the component exists before the base class can ask
        // createPresenter for a presenter.
        injectDependencies()
        super.onCreate(savedInstanceState)
        // Without this, Android never calls onCreateOptionsMenu and neither action item appears.
        setHasOptionsMenu(true)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_interests, container, false)
        return rootView
    }

    /**
     * Both items are added afresh on every call, and invalidateOptionsMenu from the
     * show*ActionButton methods triggers a rebuild. Because of that rebuild, flipping isEditMode
     * is enough to swap the visible item. Done sends the current input text to the presenter.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu?.let { menu ->
            menu.add(Menu.NONE, EDIT_ITEM_ID, EDIT_ITEM_ORDER, com.telratix.loopdmodules.R.string.menu_item_edit)
            val editMenuItem = menu.findItem(EDIT_ITEM_ID)
            editMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            editMenuItem.setOnMenuItemClickListener {
                presenter.startEditing()
                true
            }
            menu.add(Menu.NONE, DONE_ITEM_ID, DONE_ITEM_ORDER, com.telratix.loopdmodules.R.string.menu_item_done)
            val doneMenuItem = menu.findItem(DONE_ITEM_ID)
            doneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            doneMenuItem.setOnMenuItemClickListener {
                presenter.finishEditing(rootView.inputText.text.toString())
                true
            }
            if (isEditMode) {
                editMenuItem.isVisible = false
                doneMenuItem.isVisible = true
            } else {
                editMenuItem.isVisible = true
                doneMenuItem.isVisible = false
            }
        }


        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTheme()
        initViews()
        // Runs after initViews, so the loading dialog and action bar are already set up when the
        // presenter starts binding data.
        presenter.bindLayoutWithDb()

    }

    fun initTheme() {
        val bgColorHexString = LO.getLo("buttonBackgroundColor")
        ViewThemeHelper.changeViewColor(bgColorHexString, rootView.separateLine)
    }

    fun initViews() {
        activity?.apply {
            context?.let { context ->
                val actionbarHelper = ActionBarHelper(context, requireNotNull((this as AppCompatActivity).supportActionBar))
                actionbarHelper.initActionbar(arguments)
                initLoadingView()
            }

        }
    }

    private fun initLoadingView() {
        // Created once per view setup. Until then, showLoadingView and dismissLoadingView do
        // nothing because the dialog is null.
        loadingDialog = ProgressDialog(context).apply {
            setTitle(com.paging.listview.R.string.loading)
            isIndeterminate = false
            setCancelable(false)
        }
    }

    /**
     * Setting the flag alone changes nothing on screen; invalidating the menu makes
     * onCreateOptionsMenu run again and hide Done.
     */
    override fun showEditActionButton() {
        isEditMode = false
        activity?.invalidateOptionsMenu()
    }

    override fun showDoneActionButton() {
        isEditMode = true
        activity?.invalidateOptionsMenu()
    }


    override fun showInputBar() {
        rootView.separateLine.visible()
        rootView.inputText.visible()
    }

    override fun hideInputBar() {
        rootView.separateLine.gone()
        rootView.inputText.gone()
    }

    /**
     * Expects every child to be a view from createInterestItemView, which contains deleteButton.
     * With no children the range 0..-1 is empty and nothing happens.
     */
    override fun showDeleteButtons() {
        (0..(rootView.interestTagsLayout.childCount - 1))
                .map { index -> rootView.interestTagsLayout.getChildAt(index) }
                .forEach { view -> view.findViewById<ImageView>(R.id.deleteButton).visible() }

    }

    override fun hideDeleteButtons() {
        (0..(rootView.interestTagsLayout.childCount - 1))
                .map { index -> rootView.interestTagsLayout.getChildAt(index) }
                .forEach { view -> view.findViewById<ImageView>(R.id.deleteButton).gone() }

    }

    /**
     * Clears and rebuilds the whole list. Each delete listener captures the position the tag had
     * at build time; for example, with three interests, tapping the second tag's button calls
     * deleteInterest(1).
     */
    override fun setInterests(interests: ArrayList<String>) {

        rootView.interestTagsLayout.removeAllViews()

        interests.forEachIndexed { index, interest: String ->

            val interestView = createInterestItemView(interest).apply {
                findViewById<ImageView>(R.id.deleteButton)
                        .setOnClickListener { presenter.deleteInterest(index) }
            }
            rootView.interestTagsLayout.addView(interestView)
        }

    }

    private fun createInterestItemView(interest: String): View {
        // context!! throws if the fragment is not attached.
        return context!!.inflate(R.layout.telratix_interest_item_with_delete_large_solid).apply {
            findViewById<TextView>(R.id.interestText).text = interest
            val bgColor = LO.getLo("buttonBackgroundColor")
            val bgView = findViewById<LinearLayout>(R.id.interestsTagLayout)
            ViewThemeHelper.changeViewBackgroundColor(bgView, bgColor)
        }

    }

    override fun cleanInputText() {
        rootView.inputText.setText("")
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            // Logs the fragment's arguments on each resume, not only on first display.
            TCAnalyticsHelper(it).log(arguments)
        }

    }

    override fun showLoadingView() {
        loadingDialog?.let {
            loadingDialog!!.show()
        }
    }

    override fun dismissLoadingView() {
        loadingDialog?.let {
            loadingDialog!!.dismiss()
        }
    }

    override fun isLoadingViewShowing(): Boolean {
        // Reports false while the dialog has not been created yet.
        return loadingDialog?.isShowing ?: false
    }

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) {
        GeneralUtil.showToast(context, text, resId, duration, *strParams)
    }


    companion object {
        const val TAG = "InterestsFragment"
        private const val EDIT_ITEM_ID = 1
        private const val EDIT_ITEM_ORDER = 11
        private const val DONE_ITEM_ID = 2
        private const val DONE_ITEM_ORDER = 12

        /**
         * Each read returns a new, empty Intent.
         */
        val callingIntent: Intent
            get() = Intent()
    }
}
