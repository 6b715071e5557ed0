/*
 * Fills each slot of the avatar strip from the ArrayAdapter's backing list. It reuses convertView
 * when one is given and inflates the avatar item otherwise, then loads the item's avatar through
 * Glide as a circle, with the default profile image shown as placeholder and on error.
 */
package com.melvovio.app.modules.telratix.discover

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem
import com.melvovio.naseba7855.R

/**
 * The strip of the discovered attendees' pictures above their cards.
 */
class DiscoveredAvatarsAdapter(context: Context, items: ArrayList<DiscoveredAttendeeItem>)
    : ArrayAdapter<DiscoveredAttendeeItem>(context, 0, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.telratix_discovered_avatar_item, parent, false)
        // When getItem or the avatar is null, Glide gets no model and the default profile image
        // shows instead.
        Glide.with(context).load(getItem(position)?.avatar)
                .apply(RequestOptions().placeholder(R.drawable.default_profile_image).error(R.drawable.default_profile_image).circleCrop())
                .into(view.findViewById<ImageView>(R.id.avatarImage))
        return view
    }
}
