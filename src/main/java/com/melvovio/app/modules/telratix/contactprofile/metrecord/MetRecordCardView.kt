/*
 * The met record card screen: the formatted meeting day, a map at the spot, and a details dialog
 * whose values may each be null.
 */
package com.melvovio.app.modules.telratix.contactprofile.metrecord

import com.hannesdorfmann.mosby3.mvp.MvpView

import java.util.Date

interface MetRecordCardView : MvpView {

    fun setMetTime(text: String)

    fun showMap(lat: Double, lng: Double)

    fun openMetRecordDialog(date: Date?, timeZone: String?, lat: Double?, lng: Double?)
}
