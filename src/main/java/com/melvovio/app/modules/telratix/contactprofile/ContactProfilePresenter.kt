/*
 * Presenter for a contact profile screen that fills the view from a database stream of one contact
 * and handles its email, call, share and message actions. attachView and detachView bracket the
 * user service's init and release, and detachView also unsubscribes from the contact stream.
 * bindLayoutWithDb caches each emitted contact, which sendEmail, share and callContact then read,
 * so those actions do nothing before the first emission. Messaging access is looked up separately
 * and synchronously from the attendee row whose external id is "etouches_" followed by the contact
 * id.
 */
package com.melvovio.app.modules.telratix.contactprofile

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.telratix.loopdmodules.R
import com.telratix.loopdmodules.model.Contact
import com.melvovio.app.modules.telratix.service.UserService
import com.melvovio.app.utils.database.DB
import com.tbruyelle.rxpermissions.RxPermissions
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class ContactProfilePresenter(private val contactId: Long,
                              private val userService: UserService,
                              private val rxPermissions: RxPermissions)
    : MvpBasePresenter<ContactProfileView>() {

     private var contactsSubscription: Subscription? = null

    override fun attachView(view: ContactProfileView) {
        super.attachView(view)
        userService.init()
    }

    override fun detachView(retainInstance: Boolean) {
        super.detachView(retainInstance)
        userService.release()
        // Stops database updates from being delivered after the view has gone.
        contactsSubscription?.unsubscribe()
    }

    private var contact: Contact? = null

    fun init() {
        // Runs the synchronous database lookup in isAllowMessaging, so the button only appears
        // when both messaging conditions hold.
        if (isAllowMessaging()) view?.showMessageButton()
    }

    fun bindLayoutWithDb(){
        contactsSubscription = userService.getContactByEtouchesIdFromDbRx(contactId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ contact ->
                    this.contact = contact
                    contact?.let {
                        val contactImageUrl = contact.imageurl
                        // A null or empty URL falls back to the bundled default image, so the
                        // non-null assertion below is only reached with real text.
                        if (contactImageUrl.isNullOrEmpty()) {
                            view?.setContactAvatar(R.drawable.default_profile_image)
                        } else {
                            view?.setContactAvatar(contactImageUrl!!)
                        }
                        view?.setFullName(contact.fullName)
                        // A missing title is shown as an empty string rather than passed on as
                        // null.
                        view?.setFullTitle(contact.fullTitle ?: "")
                        // The email and call buttons are toggled on every emission, so a contact
                        // that loses its address or number disables the button again.
                        if(contact.email.isNullOrEmpty()) view?.disableEmailButton()
                        else view?.enableEmailButton()
                        if(contact.phonenr.isNullOrEmpty()) view?.disableCallButton()
                        else view?.enableCallButton()
                    }
                }, { })
    }

    fun sendEmail() {
        // Reads the cached contact, so this is a no-op until bindLayoutWithDb has delivered one or
        // when the address is null or empty.
        val emailAddress = contact?.email
        if(!emailAddress.isNullOrEmpty()) {
            view?.composeEmail(emailAddress!!)
        }
    }

    fun share() {
        val fullName = contact?.fullName
        if (!fullName.isNullOrEmpty()) {
            view?.share(fullName!!)
        }
    }

    fun callContact() {
        val phoneNumber = contact?.phonenr
        if(!phoneNumber.isNullOrEmpty()) view?.composePhoneCall(phoneNumber!!)
    }
    
    fun onMessageButtonClick() {
        view?.let {
            // For contactId 42 the lookup key is "etouches_42", the same key that isAllowMessaging
            // uses.
            val attendee = DB.getFirstObject("attendees", "external_id", "etouches_$contactId")
            val attendeeId = attendee.get("id")
            val pageTitle = it.getLocalizationString("attendee_action_send_message", com.melvovio.naseba7855.R.string.Send_a_message);
            // Navigation happens only when the attendee row has an id.
            if(attendeeId != null) it.navigateToMessagePage(attendeeId, pageTitle)
        }
    }

    /**
     * Both conditions must hold: at least one launcher row exists for the attendee's event with
     * the given module type, and the attendee's allowmessaging field is "1", where a missing field
     * counts as "0".
     */
    fun isAllowMessaging(): Boolean {
        val attendee = DB.getFirstObject("attendees", "external_id", "etouches_$contactId")
        val eventId = attendee.get("eventid")
        val isAllowMessaging = DB.getSize("launchers", "eventid == '$eventId' AND moduletypeid", "64")
        val isAttendeeAllowMessaging = DB.getFirstObject("attendees", "external_id", "etouches_$contactId").get("allowmessaging", "0") == "1"

        return isAllowMessaging > 0 && isAttendeeAllowMessaging
    }
}
