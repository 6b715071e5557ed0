/*
 * Shows one contact's profile screen as the view half of a Mosby MVP pair, with the presenter
 * deciding what to show and this fragment only touching widgets. onCreate reads the contact id
 * from arguments and builds a Dagger component, which later supplies the presenter. onViewCreated
 * then applies theme colours, wires the call, email and message buttons to presenter actions, and
 * adds four card fragments. Only after that does it start the presenter. The presenter calls back
 * through the ContactProfileView methods to fill in the avatar, name and title, to show or hide
 * buttons, and to launch email, call, share or message screens.
 */
package com.melvovio.app.modules.telratix.contactprofile

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.RxPermissionsModule
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.melvovio.app.modules.telratix.contactprofile.interests.InterestsCardFragment
import com.melvovio.app.modules.telratix.contactprofile.metrecord.MetRecordCardFragment
import com.melvovio.app.modules.telratix.contactprofile.note.NoteCardFragment
import com.melvovio.app.modules.telratix.contactprofile.status.StatusCardFragment
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.ActionBarHelper
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.modules.telratix.util.TCAnalyticsHelper
import com.melvovio.app.utils.Event
import com.melvovio.app.utils.LO
import com.melvovio.app.utils.ModuleUtil
import com.melvovio.app.utils.Navigation
import com.melvovio.app.utils.ShareUtil
import com.melvovio.app.utils.UI
import com.melvovio.app.utils.localization.Localization
import com.melvovio.naseba7855.R

import kotlin.properties.Delegates

class ContactProfileFragment : MvpFragment<ContactProfileView, ContactProfilePresenter>(), ContactProfileView {

    private lateinit var rootView: View
    /**
     * Has no default, so reading it before onCreate assigns it throws IllegalStateException.
     */
    private var contactId: Long by Delegates.notNull()
    private lateinit var contactProfileComponent: ContactProfileComponent
    /**
     * Stays null when injection is skipped because context or activity is missing.
     */
    private var fragmentUtil: FragmentUtil? = null

    companion object {
        private const val ARG_CONTACT_ID = "ARG_CONTACT_ID"
        private const val SHARE = 1

        /**
         * Stores contactId under the same key that onCreate reads back from arguments; the intent
         * has extras only, with no target component.
         */
        fun getCallingIntent(contactId: Long): Intent {
            val intent = Intent()
            val bundle = Bundle()
            bundle.putLong(ARG_CONTACT_ID, contactId)
            intent.putExtras(bundle)
            return intent
        }
    }

    /**
     * Builds the component only while both context and activity are present. If either is null,
     * contactProfileComponent stays uninitialized, and createPresenter would then throw
     * UninitializedPropertyAccessException.
     */
    private fun injectDependencies(contactId: Long) {
        this.context?.let { nonNullableContext ->
            this.activity?.let { nonNullableActivity ->
                contactProfileComponent = DaggerContactProfileComponent.builder()
                        .fragmentUtilModule(FragmentUtilModule(this))
                        .contactProfileModule(ContactProfileModule(contactId))
                        .userServiceModule(UserServiceModule(nonNullableContext))
                        .realmHandlerModule(RealmHandlerModule(nonNullableContext))
                        .tcDbServiceModule(TcDbServiceModule(nonNullableContext))
                        .rxPermissionsModule(RxPermissionsModule(nonNullableActivity))
                        .build()

                fragmentUtil = contactProfileComponent.fragmentUtil()
            }
        }
    }

    override fun createPresenter(): ContactProfilePresenter {
        return contactProfileComponent.presenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // With no arguments, contactId stays unset and the next line throws. With arguments but no
        // key, getLong yields 0.
        arguments?.let {
            contactId = it.getLong(ARG_CONTACT_ID)
        }

        // Injection runs before super.onCreate so the component exists before any lifecycle step
        // asks createPresenter for the presenter.
        injectDependencies(contactId)
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_contact_profile, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The super call must come first: the Mosby delegate attaches the presenter there. The
        // presenter calls below also need the theme, listeners and cards to be in place.
        super.onViewCreated(view, savedInstanceState)
        initTheme()
        initViews()
        presenter.init()
        presenter.bindLayoutWithDb()
    }

    fun initTheme() {
        ViewThemeHelper.initViewThemeById("LIGHT", rootView, 2131296646, 2131296647)
        // Tints the three action buttons with the configured button colour. The next line sets the
        // icons and labels to -1, which is opaque white as an ARGB int.
        ViewThemeHelper.changeViewColor(rootView, LO.getLo("buttonBackgroundColor"), R.id.callButton, R.id.emailButton, R.id.messageButton)
        ViewThemeHelper.changeViewColor(rootView, -1, R.id.mailIcon, R.id.emailText, R.id.callIcon, R.id.callText)
    }

    fun initViews() {
        this.context?.let {
            // The host must be an AppCompatActivity, or the cast throws ClassCastException.
            // requireNotNull throws IllegalArgumentException when it has no support action bar.
            val supportActionBar = (activity as AppCompatActivity).supportActionBar
            ActionBarHelper(it, requireNotNull(supportActionBar)).initActionbar(arguments)

            rootView.findViewById<LinearLayout>(R.id.callButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    presenter.callContact()
                }
            })
            rootView.findViewById<LinearLayout>(R.id.emailButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    presenter.sendEmail()
                }
            })
            rootView.findViewById<ImageView>(R.id.messageButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    presenter.onMessageButtonClick()
                }
            })

            initCards()
        }
    }

    private fun initCards() {
        // Cards are added only if the activity's content root is found; the note card receives
        // that root view.
        val contentView = activity?.findViewById<ViewGroup>(android.R.id.content)
        contentView?.let {
            addCardWithFragment(MetRecordCardFragment.newInstance(contactId), MetRecordCardFragment.TAG)
            addCardWithFragment(InterestsCardFragment.newInstance(contactId), InterestsCardFragment.TAG)
            addCardWithFragment(StatusCardFragment.newInstance(contactId), StatusCardFragment.TAG)
            addCardWithFragment(NoteCardFragment.newInstance(contactId, contentView), NoteCardFragment.TAG)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (ModuleUtil.hasSocialShareForModule("100", Event.getInstance().id)) {
            // With no activity this returns early, so super.onCreateOptionsMenu is skipped as
            // well.
            val context = activity ?: return
            // The item id SHARE, which is 1, is what onOptionsItemSelected matches to start
            // sharing.
            var shareItem = menu.add(0, SHARE, 0, Localization.getStringByName(context, "info_action_share"))
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            shareItem.icon = UI.getColorOverlay(context, R.drawable.icon_share, LO.getLo("navigationColor"))
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == SHARE) {
            presenter.share()
        }
        // Still returns the superclass result after handling share, so a share tap is not reported
        // as consumed here.
        return super.onOptionsItemSelected(item)
    }

    private fun addCardWithFragment(fragment: Fragment, tag: String) {
        this.context?.let { nonNullableContext ->
            this.activity?.let { nonNullableActivity ->

                val aCardContainer = LinearLayout(nonNullableContext)
                // Each container gets a fresh view id so the transaction below can target it.
                // Every call appends a new 250dp-wide, full-height container with a 16dp right
                // margin.
                aCardContainer.id = GeneralUtil.generateViewIdDependOnSDKVersion()
                val widthInPx = GeneralUtil.convertDpToPixel(250.toFloat(), nonNullableContext).toInt()
                val heightInPx = ViewGroup.LayoutParams.MATCH_PARENT
                val layoutParams = LinearLayout.LayoutParams(widthInPx, heightInPx)
                layoutParams.setMargins(0, 0, GeneralUtil.convertDpToPixel(16f, nonNullableContext).toInt(), 0)
                aCardContainer.layoutParams = layoutParams

                rootView.findViewById<LinearLayout>(R.id.cardsContainer).addView(aCardContainer)
                // Cards go into this fragment's child fragment manager, so their lifecycle follows
                // this fragment; a card already held under the same tag is replaced.
                val cardFragmentManager = childFragmentManager
                val transaction = cardFragmentManager.beginTransaction()
                cardFragmentManager.findFragmentByTag(tag)?.let { transaction.remove(it) }
                // commitNow runs the add at once instead of queueing it. Allowing state loss means
                // it does not throw if state was already saved.
                transaction.add(aCardContainer.id, fragment, tag).commitNowAllowingStateLoss()
            }
        }
    }

    /**
     * ContactProfileView methods ********************************************************************
     */

    override fun showMessageButton() {
        rootView.findViewById<ImageView>(R.id.messageButton).visibility = View.VISIBLE
    }

    override fun setContactAvatar(url: String) {
        // The default profile image shows while loading and again on failure. The loaded image is
        // cropped to a circle.
        val options = RequestOptions()
                .placeholder(R.drawable.default_profile_image)
                .error(R.drawable.default_profile_image)
                .circleCrop()

        // Glide.with(this) ties the request to this fragment's lifecycle, so it stops when the
        // fragment does. The crossfade lasts 300 ms.
        val builder: RequestBuilder<Drawable> = Glide.with(this).load(url).apply(options)
        builder.transition(DrawableTransitionOptions.withCrossFade(300))
                .into(rootView.findViewById<ImageView>(R.id.avatarImage))
    }

    override fun setContactAvatar(resId: Int) {
        rootView.findViewById<ImageView>(R.id.avatarImage).setImageResource(resId)
    }

    override fun setFullName(fullName: String) {
        rootView.findViewById<TextView>(R.id.fullName).text = fullName
    }

    override fun setFullTitle(fullTitle: String) {
        rootView.findViewById<TextView>(R.id.fullTitle).text = fullTitle
    }

    override fun enableEmailButton() {
        rootView.findViewById<LinearLayout>(R.id.emailButton).visibility = View.VISIBLE
        rootView.findViewById<LinearLayout>(R.id.emailButton).isEnabled = true
        rootView.findViewById<LinearLayout>(R.id.emailButton).alpha = 1f
    }

    override fun disableEmailButton() {
        // A disabled button is removed from layout with GONE, as well as being made non-clickable
        // and dimmed to alpha 0.4. The enable method reverses all three.
        rootView.findViewById<LinearLayout>(R.id.emailButton).visibility = View.GONE
        rootView.findViewById<LinearLayout>(R.id.emailButton).isEnabled = false
        rootView.findViewById<LinearLayout>(R.id.emailButton).alpha = 0.4f
    }

    override fun enableCallButton() {
        rootView.findViewById<LinearLayout>(R.id.callButton).visibility = View.VISIBLE
        rootView.findViewById<LinearLayout>(R.id.callButton).isEnabled = true
        rootView.findViewById<LinearLayout>(R.id.callButton).alpha = 1f
    }

    override fun disableCallButton() {
        // Same three steps as disableEmailButton, applied to the call button.
        rootView.findViewById<LinearLayout>(R.id.callButton).visibility = View.GONE
        rootView.findViewById<LinearLayout>(R.id.callButton).isEnabled = false
        rootView.findViewById<LinearLayout>(R.id.callButton).alpha = 0.4f
    }

    override fun composeEmail(emailAddress: String) {
        activity?.let {
            // Opens the email composer for the address with an empty subject and body.
            GeneralUtil.composeEmail(it, emailAddress, "", "")
        }
    }

    override fun share(fullName: String) {
        this.activity?.let { nonNullableActivity ->
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, Event.getInstance().getName(nonNullableActivity))
            sharingIntent.putExtra(Intent.EXTRA_TEXT, fullName)
            // The share sheet gets the contact's full name and the localized share title.
            ShareUtil.onShareClick(nonNullableActivity, fullName, null, Localization.getStringByName(nonNullableActivity, "info_action_share"))
        }
    }

    override fun composePhoneCall(number: String) {
        GeneralUtil.composePhoneCall(activity, number)
    }

    override fun navigateToMessagePage(attendeeId: String, pageTitle: String) {
        activity?.let {
            val data = Intent()
            // The attendee id goes under the extra key "attendeeid" for the notification-send
            // page.
            data.putExtra("attendeeid", attendeeId)
            Navigation.open(it, data, Navigation.NOTIFI_SEND, pageTitle)
        }
    }

    override fun getLocalizationString(key: String, defaultResId: Int): String {
        // defaultResId is passed along with the key to Localization.
        return Localization.getStringByName(activity, key, defaultResId)
    }

    override fun onResume() {
        super.onResume()
        // Analytics
        this.context?.let {
            // Runs on every resume, so each return to this screen logs the arguments again.
            val tcaHelper = TCAnalyticsHelper(it)
            tcaHelper.log(arguments)
        }
    }
}
