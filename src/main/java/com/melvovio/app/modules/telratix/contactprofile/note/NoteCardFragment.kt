package com.melvovio.app.modules.telratix.contactprofile.note

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.ViewUtil
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.visible
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.utils.LO
import com.melvovio.naseba7855.R

/**
 * Note card for one contact; taps on the card or on the note text both go to the presenter's
 * onCardClick.
 */
class NoteCardFragment: MvpFragment<NoteCardView, NoteCardPresenter>(), NoteCardView {
    companion object {
        const val TAG = "NoteCardFragment"

        private val ARG_CONTACT_ID = "ARG_CONTACT_ID"

        /**
         * parentView is kept only on this instance, not in the arguments, so a fragment not built
         * through newInstance has none and openNoteEditDialog falls back to the window's root view.
         */
        fun newInstance(contactId: Long, parentView: View): NoteCardFragment {
            val fragment = NoteCardFragment().apply { setParentView(parentView) }

            val args = Bundle()
            args.putLong(ARG_CONTACT_ID, contactId)
            fragment.arguments = args

            return fragment
        }
    }

    private lateinit var rootView: View
    private lateinit var parentView: View
    //dependencies
    private lateinit var noteCardComponent: NoteCardComponent
    /**
     * Stays null if no context was available during injection.
     */
    private var fragmentUtil: FragmentUtil? = null

    private fun setParentView(parentView: View) {
        this.parentView = parentView
    }

    private fun injectDependencies(contactId: Long) {
        val context = context
        if (context != null) {
            noteCardComponent = DaggerNoteCardComponent.builder()
                    .fragmentUtilModule(FragmentUtilModule(this))
                    .noteCardModule(NoteCardModule(contactId))
                    .userServiceModule(UserServiceModule(context))
                    .realmHandlerModule(RealmHandlerModule(context))
                    .tcDbServiceModule(TcDbServiceModule(context))
                    .build()

            fragmentUtil = noteCardComponent.fragmentUtil()
        }
    }

    override fun createPresenter(): NoteCardPresenter {
        return noteCardComponent.presenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Stays 0 when the fragment has no arguments.
        var contactId: Long = 0

        val args = arguments
        if (args != null) {
            contactId = args.getLong(ARG_CONTACT_ID)
        }

        // Injection runs before super.onCreate so noteCardComponent is set before createPresenter
        // reads it. With no context it stays unset and createPresenter throws.
        injectDependencies(contactId)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_note_card, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTheme()
        initViews()

        // Runs after the views are themed and wired, so the presenter's first callbacks find them
        // ready.
        presenter.loadData()
    }

    fun initTheme() {
        ViewThemeHelper.initViewThemeById("DARK", rootView, R.id.title, R.id.line,
                R.id.noNoteHint, R.id.noteText, R.id.noDataButton)

        val buttonColorHex = LO.getLo("buttonBackgroundColor")
        ViewThemeHelper.changeViewBackgroundColor(rootView, buttonColorHex,
                R.id.cardBackground, R.id.cardIcon)
    }

    fun initViews() {
        rootView.setOnClickListener { presenter.onCardClick() }

        rootView.findViewById<TextView>(R.id.noteText).setOnClickListener { presenter.onCardClick() }
    }

    override fun setNote(note: String) {
        rootView.findViewById<TextView>(R.id.noteText).text = note
    }

    override fun showNoDataView() {
        visible(rootView.findViewById<TextView>(R.id.noNoteHint))
    }

    override fun hideNoDataView() {
        gone(rootView.findViewById<TextView>(R.id.noNoteHint))
    }

    override fun openNoteEditDialog(contactId: Long) {
        // Uses parentView when set, else the root of this fragment's view hierarchy; its snapshot,
        // taken with a 0.5 compression factor, is passed to the edit dialog.
        val snapshotView = if (this::parentView.isInitialized) parentView else rootView.rootView
        val bitmap = ViewUtil.getBitmapFromViewWithCompression(snapshotView, 0.5f)
        showDialogFragment(NoteEditDialogFragment.newInstance(contactId, bitmap), NoteEditDialogFragment.TAG)
    }

    override fun haveInternet(): Boolean {
        return GeneralUtil.haveInternet(context)
    }

    override fun showLoadingView() {
        visible(rootView.findViewById<ProgressBar>(R.id.loadingView))
    }

    override fun hideLoadingView() {
        gone(rootView.findViewById<ProgressBar>(R.id.loadingView))
    }

    override fun isLoadingViewShowing(): Boolean {
        // GONE and INVISIBLE both count as not showing.
        return rootView.findViewById<ProgressBar>(R.id.loadingView).visibility == View.VISIBLE
    }

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) {
        val context = context
        if (context != null) {
            GeneralUtil.showToast(context, text, resId, duration, *strParams)
        }
    }

    //show dialog fragments
    private fun showDialogFragment(dialog: DialogFragment, tag: String) {
        val activity = activity
        if (activity != null) {
            val ft = activity.supportFragmentManager.beginTransaction()
            val prev = activity
                    .supportFragmentManager.findFragmentByTag(tag)
            // Any fragment already under this tag is removed in the same transaction that adds the
            // new dialog.
            if (prev != null) {
                ft.remove(prev)
            }
            ft.add(dialog, tag)
            // Does not throw when called after the activity has saved its state, though the dialog
            // may then be dropped on restore.
            ft.commitAllowingStateLoss()
        }
    }
}
