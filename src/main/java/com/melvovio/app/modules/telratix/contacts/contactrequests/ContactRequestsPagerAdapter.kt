/*
 * Inflates a fresh card for each page when the pager asks for it, binding name, title, picture and
 * buttons from items[position]. Button taps go to the single registered
 * OnItemButtonsClickListener, with the position the card was built for. Because getItemPosition
 * answers POSITION_NONE for every page, any notifyDataSetChanged or adapter reset discards all
 * cards. This is how updateItemList and removeView keep the reported positions in step with the
 * list.
 */
package com.melvovio.app.modules.telratix.contacts.contactrequests

import android.support.v4.app.FragmentActivity
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvovio.app.modules.telratix.contacts.contactrequests.viewmodel.ContactRequestItem
import com.melvovio.naseba7855.R

/**
 * One card per contact request: the sender, with accept and decline buttons.
 */
class ContactRequestsPagerAdapter(private val activity: FragmentActivity,
                                  private var items: MutableList<ContactRequestItem>) : PagerAdapter() {

    /**
     * Receives accept and decline taps; position indexes the list this adapter holds at the moment
     * of the tap.
     */
    interface OnItemButtonsClickListener {
        fun onAcceptButtonClick(position: Int)

        fun onDeclineButtonClick(position: Int)
    }

    private var itemButtonsClickListener: OnItemButtonsClickListener? = null

    fun setItemButtonsClickListener(listener: OnItemButtonsClickListener) {
        itemButtonsClickListener = listener
    }

    fun updateItemList(items: MutableList<ContactRequestItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    /** Drops the card; the pager builds its pages anew (from the first one). */
    fun removeView(pager: ViewPager, position: Int) {
        // The list is the instance handed in, so removing an entry here also changes it for anyone
        // else holding that same list.
        items.removeAt(position)
        pager.adapter = null
        pager.adapter = this
    }

    override fun getCount(): Int = items.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = items[position]
        val view = LayoutInflater.from(activity).inflate(R.layout.telratix_contact_request_item, container, false)
        view.findViewById<TextView>(R.id.fullName).text = item.fullName
        view.findViewById<TextView>(R.id.fullTitle).text = item.fullTitle ?: ""
        Glide.with(activity).load(item.imageurl)
                .apply(RequestOptions().placeholder(R.drawable.default_profile_image).error(R.drawable.default_profile_image).circleCrop())
                .into(view.findViewById<ImageView>(R.id.avatarImage))
        // The lambdas capture position when the card is built. After card 1 of 3 is removed, the
        // former third card is rebuilt with position 1, and its buttons then report 1.
        view.findViewById<Button>(R.id.acceptButton).setOnClickListener { itemButtonsClickListener?.onAcceptButtonClick(position) }
        view.findViewById<Button>(R.id.declineButton).setOnClickListener { itemButtonsClickListener?.onDeclineButtonClick(position) }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    // Pages are built anew on every change, so the positions their buttons report stay right.
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`
}
