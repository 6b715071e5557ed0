/*
 * Positions are offset by a header count of 0 or 1 taken from contactRequestCount. items and
 * contactRequestCount are plain properties set from outside, and nothing here notifies the
 * RecyclerView, so a caller changing them must call a notify method itself. Taps and confirmed
 * deletes leave through PublishSubjects exposed only as Observables.
 */
package com.melvovio.app.modules.telratix.contacts

import android.content.Context
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvovio.app.modules.telratix.contacts.viewmodel.ContactItem
import com.melvovio.naseba7855.R

import rx.Observable
import rx.subjects.PublishSubject

/**
 * The contacts grid: a row telling of the open contact requests (while there are any), then one cell per contact.
 * A tap on a contact or on the requests row is emitted; a long press asks whether to delete the contact, and a
 * yes is emitted.
 */
class ContactsAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * PublishSubjects pass events only to current subscribers; a tap before anyone subscribes is
     * lost.
     */
    private val clicks = PublishSubject.create<ContactItem>()
    private val deletes = PublishSubject.create<ContactItem>()
    private val requestsClicks = PublishSubject.create<Unit>()

    /**
     * asObservable hides the subject, so subscribers can listen but not emit.
     */
    val clickObservable: Observable<ContactItem> = clicks.asObservable()
    val deleteObservable: Observable<ContactItem> = deletes.asObservable()
    val requestsClickObservable: Observable<Unit> = requestsClicks.asObservable()

    var items: List<ContactItem> = emptyList()
    var contactRequestCount = 0

    /**
     * 1 while there is at least one request, else 0; e.g. 3 requests and 5 contacts give 6 rows,
     * with positions 1 to 5 mapping to items 0 to 4.
     */
    private val headerCount: Int
        get() = if (contactRequestCount > 0) 1 else 0

    override fun getItemCount(): Int = headerCount + items.size

    override fun getItemViewType(position: Int): Int =
            if (position < headerCount) TYPE_CONTACT_REQUESTS_HEADER else TYPE_CONTACTS

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == TYPE_CONTACT_REQUESTS_HEADER) R.layout.telratix_contact_requests_header else R.layout.telratix_contact_item
        // An anonymous holder with no cached views; each bind looks its views up by id.
        return object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        if (getItemViewType(position) == TYPE_CONTACT_REQUESTS_HEADER) {
            // getQuantityString picks the plural form for the count and also formats the count
            // into the text.
            view.findViewById<TextView>(R.id.contactRequestsText).text =
                    context.resources.getQuantityString(R.plurals.telratix_contact_requests, contactRequestCount, contactRequestCount)
            view.setOnClickListener { requestsClicks.onNext(Unit) }
            return
        }
        // The header offset is subtracted; with no requests position maps to index directly.
        val item = items[position - headerCount]
        view.findViewById<TextView>(R.id.fullName).text = item.fullName
        // A null title is set to empty, so a reused cell shows no title left from an earlier
        // contact.
        view.findViewById<TextView>(R.id.fullTitle).text = item.fullTitle ?: ""
        // The default profile image stands in while loading and when loading fails; the picture is
        // cropped to a circle.
        Glide.with(context).load(item.imageurl)
                .apply(RequestOptions().placeholder(R.drawable.default_profile_image).error(R.drawable.default_profile_image).circleCrop())
                .into(view.findViewById<ImageView>(R.id.avatarImage))
        view.setOnClickListener { clicks.onNext(item) }
        // Only the positive button emits; returning true consumes the long press, so no tap is
        // delivered after it.
        view.setOnLongClickListener {
            AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.telratix_delete_contact_question, item.fullName))
                    .setPositiveButton(R.string.telratix_delete) { _, _ -> deletes.onNext(item) }
                    .setNegativeButton(R.string.telratix_cancel, null)
                    .show()
            true
        }
    }

    companion object {
        /**
         * Header rows use type 1, contact cells type 0; getItemViewType decides by position alone.
         */
        const val TYPE_CONTACTS = 0
        const val TYPE_CONTACT_REQUESTS_HEADER = 1
    }
}
