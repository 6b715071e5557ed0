/*
 * Shows pending contact requests in two linked ViewPagers: a details pager with accept and decline
 * buttons, and an avatar strip that follows it. A Dagger component is built in onCreate, before
 * the Mosby base class asks createPresenter for the presenter. onViewCreated sets up the action
 * bar and avatar pager, then asks the presenter to load data, which comes back through setData.
 * setData builds both adapters, sends clicks to the presenter, and keeps the avatar strip scrolled
 * and highlighted in step with the details pager through currentIndex. removeItem drops an entry
 * from both pagers and returns the index to show next.
 */
package com.melvovio.app.modules.telratix.contacts.contactrequests

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.invisible
import com.telratix.loopdmodules.util.visible
import com.melvovio.app.modules.telratix.contacts.contactrequests.viewmodel.ContactRequestItem
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.ActionBarHelper
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.modules.telratix.util.TCAnalyticsHelper
import com.melvovio.naseba7855.R
import kotlinx.android.synthetic.main.loopd_fragment_contact_requests.view.*

class ContactRequestsFragment : MvpFragment<ContactRequestsView, ContactRequestsPresenter>(), ContactRequestsView {

    private lateinit var fragmentUtil: FragmentUtil
    private lateinit var contactRequestsComponent: ContactRequestsComponent
    private var contactsPagerAdapter: ContactRequestsPagerAdapter? = null
    private var avatarsPagerAdapter: ContactRequestAvatarsPagerAdapter? = null

    // Position of the avatar whose selectedBackgroundView is shown; onPageSelected hides that one
    // before showing the new one, and removeItem resets it.
    private var currentIndex: Int = 0

    lateinit var rootView: View

    private fun injectDependencies() {
        // Runs only while a context is attached; otherwise contactRequestsComponent stays unset
        // and createPresenter would throw UninitializedPropertyAccessException.
        context?.let {
            contactRequestsComponent = DaggerContactRequestsComponent.builder()
                    .fragmentUtilModule(FragmentUtilModule(this))
                    .contactRequestsModule(ContactRequestsModule())
                    .userServiceModule(UserServiceModule(it))
                    .realmHandlerModule(RealmHandlerModule(it))
                    .tcDbServiceModule(TcDbServiceModule(it))
                    .build()
            fragmentUtil = contactRequestsComponent.fragmentUtil()
        }
    }

    override fun createPresenter(): ContactRequestsPresenter {
        return contactRequestsComponent.presenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs first so the component exists before the base class can call
        // createPresenter.
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_contact_requests, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTheme()
        initViews()
        // Loading starts only after the pagers are configured, so setData finds rootView ready.
        presenter.loadData()
    }

    fun initTheme() {

    }

    fun initViews() {
        ActionBarHelper(
                context,
                requireNotNull((activity as AppCompatActivity).supportActionBar)
        ).initActionbar(arguments)
        initRequestsListView()
    }

    fun initRequestsListView() {
        // The avatar strip cannot be swiped; it moves only through the details pager's listener
        // below. Up to ten pages on each side of the current one stay attached.
        rootView.avatarPager.setPagingEnabled(false)
        rootView.avatarPager.setOffscreenPageLimit(10)
    }

    override fun setData(contactRequestItems: List<ContactRequestItem>) {
        activity?.let { fragmentActivity ->
            contactsPagerAdapter = ContactRequestsPagerAdapter(fragmentActivity, mutableListOf())
            avatarsPagerAdapter = ContactRequestAvatarsPagerAdapter(fragmentActivity, mutableListOf())


            rootView.contactsPager.adapter = contactsPagerAdapter
            rootView.avatarPager.adapter = avatarsPagerAdapter

            contactsPagerAdapter?.apply {
                setItemButtonsClickListener(object : ContactRequestsPagerAdapter.OnItemButtonsClickListener {
                    override fun onAcceptButtonClick(position: Int) {
                        presenter.acceptRequest(position)
                    }

                    override fun onDeclineButtonClick(position: Int) {
                        presenter.rejectRequest(position)
                    }

                })
            }

            avatarsPagerAdapter?.apply {
                setAvatarPagerItemClickListener { index ->
                    presenter.onAvatarItemClick(index)
                }
            }


            //Line up avatar pager and details pager
            val width = GeneralUtil.getScreenSize(fragmentActivity).widthPixels
            // Fraction of the screen width taken by one 50dp avatar. For example, 50dp at density
            // 3 is 150px; on a 1080px screen the ratio is about 0.139. Scrolling one full details
            // page (1080px) then moves the avatar strip 150px, exactly one avatar.
            val itemWidthInScreenWidthRatio: Float = GeneralUtil.convertDpToPixel(50f, fragmentActivity) / width

            rootView.contactsPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    avatarsPagerAdapter?.apply {
                        // Guards against selecting a page the avatar adapter does not have.
                        if (count > position) {
                            invisible(getView(currentIndex).findViewById(R.id.selectedBackgroundView))
                            visible(getView(position).findViewById(R.id.selectedBackgroundView))
                        }
                    }

                    currentIndex = position

                }

                override fun onPageScrollStateChanged(state: Int) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        // When scrolling stops, the avatar pager snaps to the exact item, since
                        // the per-frame scrollX mapping truncates to whole pixels.
                        rootView.avatarPager.setCurrentItem(rootView.contactsPager.currentItem, false)

                    }
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // Scrolls the avatar strip in proportion to the details pager; toInt drops the
                    // fraction.
                    rootView.avatarPager.scrollX = (itemWidthInScreenWidthRatio * rootView.contactsPager.scrollX).toInt()
                }
            })

            updatePagerData(contactRequestItems)
        }

    }

    private fun updatePagerData(contactRequestItems: List<ContactRequestItem>) {
        contactsPagerAdapter?.updateItemList(contactRequestItems.toMutableList())

        avatarsPagerAdapter?.apply {
            updateItemList(contactRequestItems.toMutableList())

            // Highlights the first avatar once data is present.
            when (!contactRequestItems.isEmpty() && count > 0) {
                true -> {
                    visible(getView(0).findViewById(R.id.selectedBackgroundView))
                }
                else -> {}
            }
        }
    }

    override fun setCurrentItem(position: Int) {
        rootView.contactsPager.setCurrentItem(position, true)
    }

    /**
     * @return new position. Can be same index (if viewPager does not have more next item) or index-1
     */
    override fun removeItem(index: Int): Int {
        // Examples with three items: removing index 2 leaves count 2, so 2 == count gives 1.
        // Removing index 0 keeps 0, which now shows the former second item. Removing the only item
        // gives count 0, so 0 becomes -1.
        var newIndexPosition = index
        contactsPagerAdapter?.apply {
            removeView(rootView.contactsPager, index)

            //If deleted item was at last position
            newIndexPosition = when (newIndexPosition == count) {
                true -> {
                    count.minus(1)
                }

                false -> {
                    newIndexPosition
                }
            }

        }

        avatarsPagerAdapter?.apply {
            removeView(rootView.avatarPager, index)

            // A val copy is captured by the posted lambda.
            val newIndex = newIndexPosition
            if (newIndex >= 0) {
                // Both pagers are hidden and repositioned without animation after the current
                // layout pass. They are shown again 50ms later, so the jump is not seen.
                invisible(rootView.contactsPager)
                invisible(rootView.avatarPager)
                rootView.post({
                    rootView.contactsPager.setCurrentItem(newIndex, false)
                    rootView.avatarPager.setCurrentItem(newIndex, false)
                    val handler = Handler()
                    handler.postDelayed({
                        visible(rootView.contactsPager)
                        visible(rootView.avatarPager)
                    }, 50)
                })

                // Only highlights an avatar that the adapter still holds.
                if (count > newIndex) {
                    visible(getView(newIndex).findViewById(R.id.selectedBackgroundView))
                }
            }


        }

        // Keeps onPageSelected hiding the right highlight next time; this is -1 once the list is
        // empty.
        currentIndex = newIndexPosition
        return newIndexPosition
    }

    override fun closePage() {
        // Closing is routed through the activity's back handling.
        activity?.onBackPressed()
    }

    override fun showLoadingView() {
        fragmentUtil.showLoadingDialog()
    }

    override fun dismissLoadingView() {
        fragmentUtil.dismissLoadingDialog()
    }

    override fun isLoadingViewShowing(): Boolean = fragmentUtil.isLoadingDialogShowing()

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) {
        // Either text or resId is shown, formatted with strParams.
        GeneralUtil.showToast(context, text, resId, duration, *strParams)
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            // Logs an analytics entry with the fragment arguments on every resume.
            TCAnalyticsHelper(it).log(arguments)
        }
    }

    companion object {

        fun getCallingIntent(): Intent {
            // A bare Intent with no target component or extras.
            val intent = Intent()
            return intent
        }
    }
}
