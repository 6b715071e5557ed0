/*
 * The status card screen: the text and its empty-state toggles.
 */
package com.melvovio.app.modules.telratix.contactprofile.status

import com.hannesdorfmann.mosby3.mvp.MvpView

interface StatusCardView : MvpView {

    fun setStatus(status: String)

    fun showNoDataView()

    fun hideNoDataView()
}
