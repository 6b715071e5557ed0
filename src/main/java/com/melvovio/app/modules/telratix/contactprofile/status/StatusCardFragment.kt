/*
 * A Mosby fragment that builds its presenter and that presenter's UserService directly, inflates
 * the card layout, applies the theme colors and then asks the presenter to bind to stored data.
 * The presenter calls back setStatus and the two visibility toggles, which all work on rootView.
 */
package com.melvovio.app.modules.telratix.contactprofile.status

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.melvovio.app.modules.telratix.service.TcDbService
import com.melvovio.app.modules.telratix.service.UserService
import com.melvovio.app.utils.LO
import com.melvovio.naseba7855.R
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.visible

import io.realm.Realm
import javax.inject.Provider

/**
 * The card of the contact's status on the contact profile.
 */
class StatusCardFragment : MvpFragment<StatusCardView, StatusCardPresenter>(), StatusCardView {

    /**
     * Set in onCreateView; a view callback arriving before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootView: View

    override fun createPresenter(): StatusCardPresenter {
        // UserService and TcDbService get the application context, not the fragment's.
        val context = requireContext().applicationContext
        // With no arguments, or no stored id, the contact id falls back to 0, since Bundle.getLong
        // returns 0 for a missing key.
        return StatusCardPresenter(arguments?.getLong(ARG_CONTACT_ID) ?: 0L,
                UserService(context, Provider { Realm.getDefaultInstance() }, TcDbService(context)))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_status_card, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewThemeHelper.initViewThemeById("DARK", rootView, R.id.title, R.id.line, R.id.statusText, R.id.noStatusHint)
        ViewThemeHelper.changeViewBackgroundColor(rootView, LO.getLo("buttonBackgroundColor"), R.id.cardBackground, R.id.cardIcon)
        // super.onViewCreated lets Mosby attach the view first, which runs userService.init() in
        // BasePresenter, so binding starts only after that.
        presenter.bindLayoutWithDb()
    }

    override fun setStatus(status: String) {
        rootView.findViewById<TextView>(R.id.statusText).text = status
    }

    /**
     * The hint and the status text are always toggled opposite each other, here and in
     * hideNoDataView.
     */
    override fun showNoDataView() {
        visible(rootView.findViewById(R.id.noStatusHint))
        gone(rootView.findViewById(R.id.statusText))
    }

    override fun hideNoDataView() {
        gone(rootView.findViewById(R.id.noStatusHint))
        visible(rootView.findViewById(R.id.statusText))
    }

    companion object {
        const val TAG = "StatusCardFragment"
        private const val ARG_CONTACT_ID = "ARG_CONTACT_ID"

        /**
         * Use this factory so the contact id sits in the arguments, which Android keeps when it
         * recreates the fragment.
         */
        fun newInstance(contactId: Long): StatusCardFragment = StatusCardFragment().apply {
            arguments = Bundle().apply { putLong(ARG_CONTACT_ID, contactId) }
        }
    }
}
