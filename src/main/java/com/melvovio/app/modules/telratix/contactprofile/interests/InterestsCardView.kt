/*
 * The interests card screen: the names, an empty state given a first name or null, and the
 * full-list dialog.
 */
package com.melvovio.app.modules.telratix.contactprofile.interests

import com.hannesdorfmann.mosby3.mvp.MvpView

import java.util.ArrayList

interface InterestsCardView : MvpView {

    fun setInterests(interestList: List<String>)

    fun showNoDataView(firstName: String?)

    fun hideNoDataView()

    fun openInterestsDialog(interests: ArrayList<String>)
}
