/*
 * getView reuses convertView or inflates a card, sizes it, then sets every field from the current
 * item. Because every field is set each time, a recycled card keeps nothing from its previous
 * attendee. Avatar loading uses the same Glide circle-crop and default-image setup as the avatar
 * strip.
 */
package com.melvovio.app.modules.telratix.discover

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem
import com.melvovio.naseba7855.R
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.visible

import it.sephiroth.android.library.widget.AbsHListView

/**
 * The cards of the discovered attendees, three to a screen: picture, name, title, first interest, and whether
 * they are a contact already or have a request from the user. Cards not opened yet are marked.
 */
class DiscoveredUsersAdapter(context: Context, items: ArrayList<DiscoveredAttendeeItem>)
    : ArrayAdapter<DiscoveredAttendeeItem>(context, 0, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)!!
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.telratix_discovered_user_item, parent, false)
        val screenWidth = context.resources.displayMetrics.widthPixels
        // Each card is a third of the screen width after subtracting 32dp. For example, if that
        // converts to 96 pixels on a 1080-pixel screen, each card is (1080 - 96) / 3 = 328 pixels
        // wide; the height fills the list.
        view.layoutParams = AbsHListView.LayoutParams(((screenWidth - GeneralUtil.convertDpToPixel(32f, context)) / 3).toInt(),
                ViewGroup.LayoutParams.MATCH_PARENT)
        view.findViewById<TextView>(R.id.fullName).text = item.fullName
        view.findViewById<TextView>(R.id.fullTitle).text = item.fullTitle ?: ""
        view.findViewById<TextView>(R.id.interestText).text = item.firstInterest ?: ""
        // The contact flag is checked first, so a contact shows the in-contacts text even if a
        // request flag is also set. When neither flag is set, the status is empty.
        view.findViewById<TextView>(R.id.status).text = when {
            item.isInContacts -> context.getString(R.string.telratix_in_contacts)
            item.isRequestSent -> context.getString(R.string.telratix_request_sent)
            else -> ""
        }
        // The mark is set in both branches, so a reused card never keeps the previous item's mark.
        if (item.read) gone(view.findViewById(R.id.unreadMark)) else visible(view.findViewById(R.id.unreadMark))
        Glide.with(context).load(item.avatar)
                .apply(RequestOptions().placeholder(R.drawable.default_profile_image).error(R.drawable.default_profile_image).circleCrop())
                .into(view.findViewById<ImageView>(R.id.avatarImage))
        return view
    }
}
