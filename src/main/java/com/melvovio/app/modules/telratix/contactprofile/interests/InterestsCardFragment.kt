/*
 * Fragment that shows a contact's interests as a card of themed tag views, driven by a presenter.
 * onCreate reads the contact id from the arguments written by newInstance and builds the
 * dependency component before the base class is created, because createPresenter reads that
 * component. Once the view exists, the fragment applies the theme, wires clicks, and asks the
 * presenter to bind to the database. The presenter then calls back setInterests or the no-data
 * methods, and card clicks go back to the presenter, which may open the interests dialog.
 */
package com.melvovio.app.modules.telratix.contactprofile.interests

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.inflate
import com.telratix.loopdmodules.util.visible
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.utils.LO
import com.melvovio.app.utils.localization.Localization
import com.melvovio.naseba7855.R
import kotlinx.android.synthetic.main.loopd_fragment_interests_card.view.*
import kotlinx.android.synthetic.main.loopd_interest_item_medium.view.*

class InterestsCardFragment : MvpFragment<InterestsCardView, InterestsCardPresenter>(), InterestsCardView {

    private lateinit var rootView: View
    private lateinit var fragmentUtil: FragmentUtil
    private lateinit var interestsCardComponent: InterestsCardComponent

    // The component is built and the fragment util is assigned only when a context is attached;
    // otherwise both stay unassigned.
    private fun injectDependencies(contactId: Long) {
        context?.let {
            interestsCardComponent = DaggerInterestsCardComponent.builder()
                    .fragmentUtilModule(FragmentUtilModule(this))
                    .interestsCardModule(InterestsCardModule(contactId))
                    .userServiceModule(UserServiceModule(it))
                    .realmHandlerModule(RealmHandlerModule(it))
                    .tcDbServiceModule(TcDbServiceModule(it))
                    .build()
            fragmentUtil = interestsCardComponent.fragmentUtil()
        }
    }

    override fun createPresenter(): InterestsCardPresenter {
        return interestsCardComponent.presenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // When there are no arguments the id becomes 0L; getLong also returns 0 for a missing key.
        val contactId =  arguments?.getLong(ARG_CONTACT_ID) ?: 0L
        // Must run before super.onCreate so the component exists when the base class asks
        // createPresenter for a presenter.
        injectDependencies(contactId)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_interests_card, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTheme()
        initViews()
        // Called last so that the tag layout and the no-data hint exist before the presenter
        // pushes data into them.
        presenter.bindLayoutWithDb()
    }

    fun initTheme() {
        ViewThemeHelper.initViewThemeById("DARK",
                rootView,
                R.id.title,
                R.id.line,
                R.id.iconWrapper,
                R.id.noDataButton)

        ViewThemeHelper.changeViewBackgroundColor(rootView,
                LO.getLo("buttonBackgroundColor"),
                R.id.cardBackground,
                R.id.cardIcon)
    }

    fun initViews() {
        rootView.setOnClickListener {
            presenter.onCardClick()
        }
        // Clicks on the root and on the tag area lead to the same presenter action.
        rootView.interestTagsLayout.setOnClickListener {
            presenter.onCardClick()
        }
    }

    override fun setInterests(interestList: List<String>) {
        context?.let { context ->
            rootView.interestTagsLayout.removeAllViews()
            interestList.map { createInterestItemView(context, it) }.forEach{ rootView.interestTagsLayout.addView(it) }
        }
    }

    private fun createInterestItemView(context: Context, interest: String): View {
        // A new view is inflated for each interest, and its border is themed on its own because
        // these views are added after initTheme has already run.
        val newInterestItemView = context.inflate(R.layout.telratix_interest_item_medium)
        newInterestItemView.interestText.text = interest
        ViewThemeHelper.initViewThemeById("DARK",
                newInterestItemView,
                R.id.borderLayout)
        return newInterestItemView
    }

    // The firstName parameter is not used; the text always comes from the localized placeholder
    // string.
    override fun showNoDataView(firstName: String?) {
        context?.let {
            rootView.noInterestHint.text = Localization.getStringByName(it, "contact_interestscard_placeholder")
            rootView.noInterestHint.visible()
        }
    }

    override fun hideNoDataView() {
        rootView.noInterestHint.gone()
    }

    override fun openInterestsDialog(interests: ArrayList<String>) {
        // The dialog gets its own copy of the interest list through its newInstance factory and is
        // shown under its tag.
        fragmentUtil.showDialogFragment(InterestsDialogFragment.newInstance(interests), InterestsDialogFragment.TAG)
    }

    companion object {
        const val TAG = "InterestsCardFragment"
        private const val ARG_CONTACT_ID = "ARG_CONTACT_ID"

        /**
         * The id is stored in the arguments bundle so that it survives when the system recreates
         * the fragment and can be read again in onCreate.
         */
        fun newInstance(contactId: Long): InterestsCardFragment {
            val fragment = InterestsCardFragment()
            val bundle = Bundle()
            bundle.putLong(ARG_CONTACT_ID, contactId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
