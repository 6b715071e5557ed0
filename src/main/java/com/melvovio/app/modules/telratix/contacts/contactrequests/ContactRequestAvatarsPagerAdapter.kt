/*
 * Keeps one pre-built avatar View per request in views, parallel to items, and hands those same
 * View objects to the ViewPager as its page keys. updateItemList replaces both lists and rebuilds
 * every view. removeView drops one entry from each list and reattaches the adapter so the pager
 * rebuilds its pages. Clicks report the view's current index in views, so the positions callers
 * receive match the list after removals.
 */
package com.melvovio.app.modules.telratix.contacts.contactrequests

import android.support.v4.app.FragmentActivity
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvovio.app.modules.telratix.contacts.contactrequests.viewmodel.ContactRequestItem
import com.melvovio.naseba7855.R
import com.telratix.loopdmodules.util.GeneralUtil

/**
 * The strip of the senders' pictures above the request cards, AVATAR_WIDTH_DP wide each. The views are made
 * for all items at once, so that getView finds any of them.
 */
class ContactRequestAvatarsPagerAdapter(private val activity: FragmentActivity,
                                        private var items: MutableList<ContactRequestItem>) : PagerAdapter() {

    /**
     * Index i matches items[i]; updateItemList and removeView change both lists together to keep
     * it that way.
     */
    private var views: MutableList<View> = items.map { createView(it) }.toMutableList()
    private var avatarPagerItemClickListener: ((Int) -> Unit)? = null

    fun setAvatarPagerItemClickListener(listener: (Int) -> Unit) {
        avatarPagerItemClickListener = listener
    }

    fun updateItemList(items: MutableList<ContactRequestItem>) {
        this.items = items
        views = items.map { createView(it) }.toMutableList()
        notifyDataSetChanged()
    }

    fun getView(position: Int): View = views[position]

    fun removeView(pager: ViewPager, position: Int) {
        items.removeAt(position)
        views.removeAt(position)
        pager.adapter = null
        pager.adapter = this
    }

    private fun createView(item: ContactRequestItem): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.telratix_contact_request_avatar_item, null, false)
        Glide.with(activity).load(item.imageurl)
                .apply(RequestOptions().placeholder(R.drawable.default_profile_image).error(R.drawable.default_profile_image).circleCrop())
                .into(view.findViewById<ImageView>(R.id.avatarImage))
        // The index is looked up at click time rather than captured, so after entry 0 is removed
        // the view that was at 1 reports 0.
        view.setOnClickListener { avatarPagerItemClickListener?.invoke(views.indexOf(view)) }
        return view
    }

    override fun getCount(): Int = views.size

    /**
     * This is the fraction of the screen width one avatar takes. For example, if 50dp converts to
     * 150 pixels on a 1080-pixel-wide screen, each page is about 0.139 wide, so roughly seven
     * avatars show at once.
     */
    override fun getPageWidth(position: Int): Float =
            GeneralUtil.convertDpToPixel(AVATAR_WIDTH_DP, activity) / GeneralUtil.getScreenSize(activity).widthPixels

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The same View object is handed out on every instantiation, so it is first detached from
        // any earlier parent; Android refuses to add a view that still has a parent.
        val view = views[position]
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /**
     * Views from before updateItemList are no longer in views, so they get POSITION_NONE and the
     * pager destroys and re-instantiates those pages.
     */
    override fun getItemPosition(`object`: Any): Int = views.indexOf(`object`).let { if (it < 0) POSITION_NONE else it }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    companion object {
        private const val AVATAR_WIDTH_DP = 50f
    }
}
