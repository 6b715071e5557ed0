/*
 * Shows discovered attendees' profiles one per page in a ViewPager, acting as the view half of an
 * MVP pair whose presenter comes from a Dagger component. onCreate reads a keyword and a starting
 * position from the arguments and builds that component before the superclass runs. onViewCreated
 * sets up the action bar and an empty pager, then asks the presenter to bind to the database. The
 * presenter pushes items back through setData, and selecting the last page calls
 * presenter.onLastItemSelected. Button taps on a page reach the presenter by index, and the
 * presenter can call back into the navigation, loading, location and toast methods.
 */
package com.melvovio.app.modules.telratix.discover.discoveredprofiles

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.LocationGetter
import com.telratix.loopdmodules.util.RxPermissionsModule
import com.melvovio.app.modules.telratix.contactprofile.ContactProfileFragment
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.ActionBarHelper
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.utils.Navigation
import com.melvovio.naseba7855.R
import kotlinx.android.synthetic.main.loopd_fragment_discovered_profiles.view.*

import java.util.ArrayList

/**
 * Fragment class for allowing the user to view the profiles of discovered users
 * through a View Pager.
 */

class DiscoveredProfilesFragment : MvpFragment<DiscoveredProfilesView, DiscoveredProfilesPresenter>(), DiscoveredProfilesView {

    /**
     * Companion Object
     */
    companion object {
        private const val ARG_KEYWORD = "ARG_KEYWORD"
        private const val ARG_INIT_POSITION = "ARG_INIT_POSITION"

        /**
         * Instantiates a new Calling Intent using the given keyword.
         *
         * @param keyword
         *  String keyword to be passed over to Bundle to be used by the Presenter class.
         * @param initPosition
         *  Int starting position of the View Pager to be displayed in the Fragment.
         * @return Intent fully populated Intent ready to be used for starting
         */
        fun getCallingIntent(keyword: String, initPosition: Int): Intent {
            // Both values go into the Intent's extras under the same keys that onCreate later
            // reads from the fragment's arguments.
            return Intent().apply {
                val bundle = Bundle().apply {
                    putString(ARG_KEYWORD, keyword)
                    putInt(ARG_INIT_POSITION, initPosition)
                }
                putExtras(bundle)
            }
        }
    }

    /**
     * Properties
     */

    private var discoveredUsersAdapter: DiscoveredUserProfilePagerAdapter? = null
    private lateinit var rootView: View

    /**
     * Dependency Injection Variables
     */

    private lateinit var discoveredProfilesComponent: DiscoveredProfilesComponent
    private lateinit var fragmentUtil: FragmentUtil

    /**
     * Holds the page the user last selected, so setData can return to it after it swaps in a new
     * adapter instead of falling back to page 0.
     */
    private var currentPagerPosition: Int = 0

    /**
     * Dependency Injections
     */

    private fun injectDependencies(keyword: String, initPosition: Int) {
        // Injection only runs while both activity and context are non-null. The component and
        // fragmentUtil are lateinit and are read later by createPresenter and the loading-dialog
        // methods.
        activity?.let {
            context?.let { context ->
                discoveredProfilesComponent = DaggerDiscoveredProfilesComponent.builder()
                        .fragmentUtilModule(FragmentUtilModule(this@DiscoveredProfilesFragment))
                        .discoveredProfilesModule(DiscoveredProfilesModule(keyword, initPosition))
                        .userServiceModule(UserServiceModule(context))
                        .realmHandlerModule(RealmHandlerModule(context))
                        .tcDbServiceModule(TcDbServiceModule(context))
                        .rxPermissionsModule(RxPermissionsModule(it))
                        .build()

                fragmentUtil = discoveredProfilesComponent.fragmentUtil()
            }
        }
    }

    /**
     * Inits
     */

    override fun createPresenter(): DiscoveredProfilesPresenter = discoveredProfilesComponent.presenter()

    /**
     * Override Functions
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        // These defaults, an empty keyword and page 0, apply when the fragment has no arguments.
        var keyword = ""
        var initPosition = 0
        arguments?.let {
            keyword = it.getString(ARG_KEYWORD)
            initPosition = it.getInt(ARG_INIT_POSITION)
        }
        // This runs before super.onCreate so the component exists before the superclass lifecycle
        // can call createPresenter; reading the lateinit field earlier would throw
        // UninitializedPropertyAccessException.
        injectDependencies(keyword, initPosition)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_discovered_profiles, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTheme()
        initViews()

        // This is called only after initViews, because the presenter's results arrive in setData,
        // which writes to rootView.pager.
        presenter.bindLayoutWithDb()
    }

    fun initTheme() {

    }

    /**
     * Initiates the Views with required XML attributes for before they can be used.
     */

    fun initViews() {
        activity?.let {
            context?.let { context ->
                val actionBar = requireNotNull((it as AppCompatActivity).supportActionBar)
                val actionBarHelper = ActionBarHelper(context, actionBar)
                actionBarHelper.initActionbar(arguments)

                // The pager starts with an empty list until setData supplies real items.
                val mockData: MutableList<DiscoveredAttendeeItem> = ArrayList()

                discoveredUsersAdapter = DiscoveredUserProfilePagerAdapter(context, mockData)
                rootView.pager.adapter = discoveredUsersAdapter

                rootView.pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {}
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }
                    override fun onPageSelected(position: Int) {

                        currentPagerPosition = position

                        // The last index is count minus 1. With 10 items, selecting page 9 calls
                        // onLastItemSelected(9). With no items the last index is -1, which no page
                        // matches, and a null adapter makes the comparison false.
                        if (position == rootView.pager.adapter?.count?.minus(1)) {

                            presenter.onLastItemSelected(position)

                        }
                    }
                })
            }
        }
    }

    /**
     * Interface functions
     */

    override fun setData(discoveredAttendeeItems: List<DiscoveredAttendeeItem>) {
        context?.let { context ->
            if (discoveredAttendeeItems.isEmpty()) {
                return
            }

            // A fresh adapter is built for every non-empty list, so the button listener below has
            // to be attached again each time.
            discoveredUsersAdapter = DiscoveredUserProfilePagerAdapter(context, discoveredAttendeeItems)
            rootView.pager.adapter = discoveredUsersAdapter

            discoveredUsersAdapter?.setData(discoveredAttendeeItems)
            discoveredUsersAdapter?.notifyDataSetChanged()

            // Taps on a page's buttons are passed to the presenter as that page's index into the
            // list just set.
            discoveredUsersAdapter?.onItemButtonsClickListener = (object : DiscoveredUserProfilePagerAdapter.OnItemButtonsClickListener {
                override fun onSendRequestButtonClick(index: Int) {
                    presenter.sendRequestAsync(index)
                }

                override fun onGoProfilePageButtonClick(index: Int) {
                    presenter.goToContactProfile(index)
                }
            })

            // This restores the previous page without animation. For example, if the user was on
            // page 4 when 20 items arrive, the pager shows page 4 rather than page 0.
            setCurrentPosition(currentPagerPosition)
        }
    }

    override fun setCurrentPosition(position: Int) {
        // Passing false jumps straight to the page instead of smooth-scrolling to it.
        rootView.pager.setCurrentItem(position, false)
    }

    override fun getDeviceLocation(callback: LocationGetter.LocationResult) {
        // Nothing happens when the fragment has no context, so the callback is not handed to
        // LocationGetter in that case.
        context?.let {
            LocationGetter().getLocation(it, callback)
        }
    }

    override fun navigateToContactProfilePage(contactUserId: Long) {
        activity?.let {
            // The page title string comes from the loopdmodules resources rather than the app's
            // own R.
            Navigation.open(it, ContactProfileFragment.getCallingIntent(contactUserId), Navigation.TELRATIX_CONTACT_PROFILE, getString(com.telratix.loopdmodules.R.string.page_title_contact_profile))
        }
    }

    override fun showLoadingView() {
        fragmentUtil.showLoadingDialog()
    }

    override fun dismissLoadingView() {
        fragmentUtil.dismissLoadingDialog()
    }

    /**
     * The three loading-view methods all depend on the fragmentUtil that injectDependencies set.
     */
    override fun isLoadingViewShowing(): Boolean = fragmentUtil.isLoadingDialogShowing

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) {
        GeneralUtil.showToast(context, text, resId, duration, *strParams)
    }
}
