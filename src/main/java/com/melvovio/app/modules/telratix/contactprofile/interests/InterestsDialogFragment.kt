/*
 * Shows a dialog that lists a contact's interests as tag views in a flow layout, with a close
 * button. The list travels in the fragment arguments: newInstance stores it, onCreate reads it
 * back, and onCreateView inflates the root, themes it, then builds one inflated tag per string.
 * Every later method reads the root view set in onCreateView, so none of them can run before it.
 * Through the BaseDialogView contract it can also show a crouton and vibrate.
 */
package com.melvovio.app.modules.telratix.contactprofile.interests

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.inflate
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.view.BlurDialogFragment
import com.melvovio.app.modules.telratix.base.view.BaseDialogView
import com.melvovio.app.utils.LO
import com.melvovio.naseba7855.R

import org.apmem.tools.layouts.FlowLayout

class InterestsDialogFragment : BlurDialogFragment(), BaseDialogView {

    /**
     * Stays null when there are no arguments or the key is absent; initViews then skips the tags
     * and shows only the close button.
     */
    private var interests: ArrayList<String>? = null

    private lateinit var rootView: View


    companion object {
        const val TAG = "InterestsDialogFragment"

        private const val ARG_INTERESTS = "ARG_INTERESTS"

        /**
         * Putting the list in the arguments instead of a field lets onCreate read it again when
         * the system re-creates the fragment.
         */
        fun newInstance(interests: ArrayList<String>): InterestsDialogFragment {
            val fragment = InterestsDialogFragment()
            val args = Bundle()
            args.putStringArrayList(ARG_INTERESTS, interests)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            interests = it.getStringArrayList(ARG_INTERESTS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_dialog_fragment_interests, container, false)
        initTheme()
        initViews()
        return rootView
    }

    fun initTheme() {
        ViewThemeHelper.changeViewBackgroundColor(rootView, LO.getLo("buttonBackgroundColor"),
                R.id.icon)
    }

    private fun initViews() {
        initCloseButton()
        interests?.let {
            setInterests(it)
        }
    }

    private fun initCloseButton() {
        rootView.findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            dismiss()
        }
    }

    private fun setInterests(interests: ArrayList<String>) {
        // Clearing first means another call replaces the tags instead of appending to them.
        rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).removeAllViews()
        // Each string yields one view in list order, so two equal interests produce two separate
        // tags.
        val newInterestItemViews = interests.map { createInterestItemView(it) }
        newInterestItemViews.forEach {
            rootView.findViewById<FlowLayout>(R.id.interestTagsLayout).addView(it)
        }
    }

    private fun createInterestItemView(interest: String): View? {
        var newInterestItemView: View? = null
        // Without an attached context nothing is inflated and null is returned.
        context?.let {
            newInterestItemView = it.inflate(R.layout.telratix_interest_item_large)
        }
        newInterestItemView?.let {
            it.findViewById<TextView>(R.id.interestText).text = interest
            // The theme is applied after the text is set and only to the text view inside the tag.
            ViewThemeHelper.initViewThemeById("DARK", it, R.id.interestText)
        }
        return newInterestItemView
    }


    // BaseDialogView methods
    override fun showCroutonWithVibrate(text: String?, resId: Int?, vararg strParams: Any) {
        // Both the host activity and a context are required; when either is missing, neither the
        // message nor the vibration happens.
        activity?.let {act ->
            context?.let { ctx->
                GeneralUtil.showCrouton(act, text, resId, rootView as ViewGroup, *strParams)
                GeneralUtil.vibrate(ctx)
            }
        }
    }
}
