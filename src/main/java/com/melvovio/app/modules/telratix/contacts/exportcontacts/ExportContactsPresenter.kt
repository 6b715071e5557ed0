/*
 * Offers two export routes through the same view. exportContactsToEmail writes the CSV through
 * UserService on the io scheduler, then returns to the main thread to hand the file to the view;
 * it closes on success and shows an error crouton on failure. exportContactsToPhoneBook asks for
 * WRITE_CONTACTS, turns the stored contacts into one ContentProviderOperation batch, and has the
 * view apply it before opening the phone book. Both subscriptions are added to subscriptions.
 */
package com.melvovio.app.modules.telratix.contacts.exportcontacts

import android.Manifest
import android.content.ContentProviderOperation
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

import com.melvovio.app.modules.telratix.base.presenter.BasePresenter
import com.melvovio.app.modules.telratix.service.UserService
import com.melvovio.naseba7855.R
import com.tbruyelle.rxpermissions.RxPermissions
import com.telratix.loopdmodules.error2message.Error2Message
import com.telratix.loopdmodules.model.Contact

import java.util.ArrayList

import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Exports the stored contacts: as a CSV file handed to a mail app, or into the phone's own contacts.
 */
class ExportContactsPresenter(userService: UserService,
                              private val rxPermissions: RxPermissions) : BasePresenter<ExportContactsView>(userService) {

    fun exportContactsToEmail() {
        // Shown before the file is written; the success branch and the error branch each dismiss
        // it.
        view?.showLoadingView()
        subscriptions.add(Single.fromCallable { userService.writeContactsCsv() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ file ->
                    view?.dismissLoadingView()
                    view?.sendEmail(file)
                    // Only the success branch closes the view; after an error the view stays open
                    // with the crouton.
                    view?.close()
                }, { error ->
                    Timber.e(error)
                    view?.dismissLoadingView()
                    view?.showCroutonWithVibrate(Error2Message.convertMessage(error), null)
                }))
    }

    /** Asks for the permission to write the phone's contacts, adds each contact there and opens them. */
    fun exportContactsToPhoneBook() {
        // request emits true when the permission is held. On a refusal nothing is written and the
        // dialog stays open with a toast.
        subscriptions.add(rxPermissions.request(Manifest.permission.WRITE_CONTACTS).subscribe { granted ->
            if (granted) {
                // The contacts are read and the batch is built synchronously inside the permission
                // callback, on the thread the permission result arrives on.
                view?.writeToPhoneBook(phoneBookOperations(userService.contactsFromDb))
                view?.openPhoneBook()
                view?.close()
            } else {
                view?.showToast(resId = R.string.telratix_contacts_permission_needed)
            }
        })
    }

    /** Per contact a raw contact, then its name, phone, e-mail and organisation (those it has) linked to it. */
    private fun phoneBookOperations(contacts: List<Contact>): ArrayList<ContentProviderOperation> {
        val operations = ArrayList<ContentProviderOperation>()
        // rawContact is the index the raw-contact insert will take in the batch, and every data
        // row refers back to it. Example: with two contacts, the first having only a phone and an
        // e-mail, the indices are 0 raw, 1 name, 2 phone and 3 email, so the second contact's raw
        // row is 4.
        contacts.forEach { contact ->
            val rawContact = operations.size
            // A null account type and name create a device-local raw contact that is not bound to
            // any sync account.
            operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null)
                    .build())
            operations.add(data(rawContact, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to contact.fullName))
            // Phone and e-mail rows are added only when the field is non-null, and both are typed
            // as work.
            contact.phonenr?.let { operations.add(data(rawContact, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to it, Phone.TYPE to Phone.TYPE_WORK)) }
            contact.email?.let { operations.add(data(rawContact, Email.CONTENT_ITEM_TYPE, Email.ADDRESS to it, Email.TYPE to Email.TYPE_WORK)) }
            // One organization row is added when either field is set; the missing one is written
            // as null.
            if (contact.company != null || contact.title != null) {
                operations.add(data(rawContact, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY to contact.company,
                        Organization.TITLE to contact.title))
            }
        }
        return operations
    }

    /**
     * Builds a Data insert whose RAW_CONTACT_ID is filled from the result of the operation at
     * index rawContact in the same batch. It then sets each pair in the order given, passing null
     * values through.
     */
    private fun data(rawContact: Int, mimeType: String, vararg values: Pair<String, Any?>): ContentProviderOperation {
        val operation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, rawContact)
                .withValue(Data.MIMETYPE, mimeType)
        values.forEach { operation.withValue(it.first, it.second) }
        return operation.build()
    }
}
