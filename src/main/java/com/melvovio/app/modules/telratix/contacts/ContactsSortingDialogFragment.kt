package com.melvovio.app.modules.telratix.contacts

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog

import com.melvovio.app.modules.telratix.contacts.ContactsFragment.CONTACTS_SORT_KEY
import com.melvovio.naseba7855.R

import rx.subjects.PublishSubject

/**
 * Lets the user pick how the contacts are sorted; the key picked is emitted. The subject is kept in a field, so a
 * dialog the system recreates emits nothing.
 */
class ContactsSortingDialogFragment : DialogFragment() {

    private var onSortKeyChangedSubject: PublishSubject<CONTACTS_SORT_KEY>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val keys = CONTACTS_SORT_KEY.values()
        val names = arrayOf(R.string.telratix_sort_by_date, R.string.telratix_sort_by_name,
                R.string.telratix_sort_by_company, R.string.telratix_sort_by_title).map { getString(it) }
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.telratix_sort_contacts)
                .setItems(names.toTypedArray()) { _, which -> onSortKeyChangedSubject?.onNext(keys[which]) }
                .create()
    }

    companion object {
        const val TAG = "ContactsSortingDialogFragment"

        fun newInstance(onSortKeyChangedSubject: PublishSubject<CONTACTS_SORT_KEY>): ContactsSortingDialogFragment =
                ContactsSortingDialogFragment().apply { this.onSortKeyChangedSubject = onSortKeyChangedSubject }
    }
}
