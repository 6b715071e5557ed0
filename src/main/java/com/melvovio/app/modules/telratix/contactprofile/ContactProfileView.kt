/*
 * The contact profile screen as the presenter drives it: header text, an avatar from a URL or a
 * resource, email and call buttons turned on or off, and hand-offs to email, phone, sharing and
 * messaging.
 */
package com.melvovio.app.modules.telratix.contactprofile

import com.hannesdorfmann.mosby3.mvp.MvpView

interface ContactProfileView : MvpView {

    fun showMessageButton()

    fun setContactAvatar(url: String)

    fun setContactAvatar(resId: Int)

    fun setFullName(fullName: String)

    fun setFullTitle(fullTitle: String)

    fun enableEmailButton()

    fun disableEmailButton()

    fun enableCallButton()

    fun disableCallButton()

    fun composeEmail(emailAddress: String)

    fun share(fullName: String)

    fun composePhoneCall(number: String)

    fun navigateToMessagePage(attendeeId: String, pageTitle: String)

    fun getLocalizationString(key: String, defaultResId: Int): String
}
