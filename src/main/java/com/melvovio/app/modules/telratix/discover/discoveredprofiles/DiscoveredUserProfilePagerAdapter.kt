/*
 * Supplies a ViewPager with one page per discovered attendee. instantiateItem inflates a page and
 * fills in the name, title, Glide avatar, interest tags, theme colours and button state, then adds
 * the page to the container; destroyItem removes it again. Button clicks are passed on by page
 * position to onItemButtonsClickListener. setData only swaps the list. Pages are rebuilt when the
 * caller notifies the pager or calls removeView, and because getItemPosition returns
 * POSITION_NONE, every page is recreated on each rebuild.
 */
package com.melvovio.app.modules.telratix.discover.discoveredprofiles

import android.content.Context
import android.graphics.Color
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.telratix.loopdmodules.util.DebouncedOnClickListener
import com.telratix.loopdmodules.util.invisible
import com.telratix.loopdmodules.util.inflate
import com.telratix.loopdmodules.util.visible
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem
import com.melvovio.app.utils.LO
import com.melvovio.naseba7855.R

import org.apmem.tools.layouts.FlowLayout

class DiscoveredUserProfilePagerAdapter(
    private val context: Context,
    private var discoveredAttendeeItems: List<DiscoveredAttendeeItem>
) : PagerAdapter() {

    /**
     * Nullable, and the safe calls in the click handlers mean clicks do nothing until a listener
     * is set.
     */
    var onItemButtonsClickListener: OnItemButtonsClickListener? = null

    /**
     * Assigns the list without notifying the pager, so pages already shown stay stale until
     * notifyDataSetChanged or removeView runs.
     */
    fun setData(attendees: List<DiscoveredAttendeeItem>) {
        this.discoveredAttendeeItems = attendees
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast holds because instantiateItem returns the inflated page view itself as the page
        // key.
        container.removeView(`object` as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return if (position >= discoveredAttendeeItems.size) {
            super.instantiateItem(container, position)
        } else {
            val userItem = discoveredAttendeeItems[position]
            val view = LayoutInflater.from(container.context)
                .inflate(R.layout.telratix_discovered_profiles_pager_item, container, false)
            updateLayout(view, userItem, position)

            val interestList = userItem.interests
            if (interestList != null) {
                val interestsTagLayout = view.findViewById<FlowLayout>(R.id.interestsTagLayout)
                setInterests(interestsTagLayout, interestList)
            }

            // Applies the LIGHT theme to the name, title and status views, looked up by id within
            // this page.
            ViewThemeHelper.initViewThemeById("LIGHT", view, R.id.fullName, R.id.fullTitle, R.id.status)

            // The value for the key buttonBackgroundColor is reused here as a text colour, and
            // below as a background for both buttons and the avatar.
            ViewThemeHelper.changeViewColor(view, LO.getLo("buttonBackgroundColor"), R.id.interestsTitle)

            ViewThemeHelper.changeViewBackgroundColor(view, LO.getLo("buttonBackgroundColor"), R.id.goToProfileButton, R.id.sendRequestButton, R.id.avatarImage)

            container.addView(view, 0)
            view
        }
    }


    private fun updateLayout(itemView: View, attendeeItem: DiscoveredAttendeeItem, position: Int) {
        itemView.findViewById<TextView>(R.id.fullName).text = attendeeItem.fullName
        itemView.findViewById<TextView>(R.id.fullTitle).text = attendeeItem.fullTitle ?: ""
        // Clears the avatar first. When there is an avatar, Glide shows the default profile image
        // while loading and on error, crops the image to a circle and cross-fades it in.
        itemView.findViewById<ImageView>(R.id.avatarImage).setImageResource(android.R.color.transparent)

        if (attendeeItem.avatar != null) {
            val requestOptions = RequestOptions()
                .placeholder(com.telratix.loopdmodules.R.drawable.default_profile_image)
                .error(com.telratix.loopdmodules.R.drawable.default_profile_image)
                .circleCrop()

            Glide.with(context)
                .load(attendeeItem.avatar)
                .apply(requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into(itemView.findViewById<ImageView>(R.id.avatarImage))
        } else {
            itemView.findViewById<ImageView>(R.id.avatarImage).setImageResource(com.telratix.loopdmodules.R.drawable.default_profile_image)
        }


        // Both listeners capture the position at build time. Pages are rebuilt whole on each data
        // change, so after a rebuild the index points into the current list.
        itemView.findViewById<Button>(R.id.goToProfileButton).setOnClickListener(object : DebouncedOnClickListener(300) {
            override fun onDebouncedClick(v: View) {
                onItemButtonsClickListener?.onGoProfilePageButtonClick(position)
            }
        })

        itemView.findViewById<Button>(R.id.sendRequestButton).setOnClickListener(object : DebouncedOnClickListener(300) {
            override fun onDebouncedClick(v: View) {
                onItemButtonsClickListener?.onSendRequestButtonClick(position)
            }
        })

        // Exactly one of the three buttons is shown, and isInContacts takes priority. For example,
        // an item with both isInContacts and isRequestSent true shows only goToProfileButton.
        if (attendeeItem.isInContacts) {
            itemView.findViewById<Button>(R.id.goToProfileButton).visible()
            itemView.findViewById<Button>(R.id.requestSentButton).invisible()
            itemView.findViewById<Button>(R.id.sendRequestButton).invisible()
        } else if (attendeeItem.isRequestSent) {
            itemView.findViewById<Button>(R.id.goToProfileButton).invisible()
            itemView.findViewById<Button>(R.id.requestSentButton).visible()
            itemView.findViewById<Button>(R.id.sendRequestButton).invisible()
        } else {
            itemView.findViewById<Button>(R.id.goToProfileButton).invisible()
            itemView.findViewById<Button>(R.id.requestSentButton).invisible()
            itemView.findViewById<Button>(R.id.sendRequestButton).visible()
        }
    }

    private fun setInterests(flowLayout: FlowLayout, interestList: List<String>) {
        // Clearing first keeps repeated calls from adding duplicate tags. An empty list leaves the
        // layout empty.
        flowLayout.removeAllViews()
        for (interest in interestList) {
            // create item view and add it to flow layout
            val interestItemView = createInterestItemView(interest)
            flowLayout.addView(interestItemView)
        }
    }

    private fun createInterestItemView(interest: String): View {
        val newInterestItemView = context.inflate(R.layout.telratix_interest_item_large)
        (newInterestItemView.findViewById<View>(R.id.interestText) as TextView).text = interest

        // Forces black text on each tag regardless of the page theme.
        ViewThemeHelper.changeViewColor(Color.BLACK, newInterestItemView.findViewById<TextView>(R.id.interestText))

        return newInterestItemView
    }

    /**
     * Setting the adapter to null and back makes the pager discard its pages and build them again
     * from the current list. Nothing is removed from the list here, and the position is returned
     * unchanged.
     */
    fun removeView(pager: ViewPager, position: Int): Int {
        pager.adapter = null
        pager.adapter = this
        return position
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE marks every existing page as stale, so each notifyDataSetChanged
        // reinstantiates all pages rather than reusing any.
        return PagerAdapter.POSITION_NONE
    }


    override fun getCount(): Int {
        return discoveredAttendeeItems.size
    }

    /**
     * Identity comparison matches because the object stored for each page is the page view itself.
     */
    override fun isViewFromObject(arg0: View, arg1: Any): Boolean {
        return arg0 === arg1
    }

    /**
     * Both callbacks receive the page's index in discoveredAttendeeItems as it stood when the page
     * was built.
     */
    interface OnItemButtonsClickListener {
        fun onGoProfilePageButtonClick(index: Int)

        fun onSendRequestButtonClick(index: Int)

    }
}
