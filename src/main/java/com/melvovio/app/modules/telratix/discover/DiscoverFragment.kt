/*
 * Shows a dialog fragment that lists discovered attendees in two horizontal lists, one of wide
 * cards and one of small avatars, which scroll together. It also has a search bar and toggles for
 * privacy and discover distance. Dagger builds the presenter and FragmentUtil in onCreate,
 * onViewCreated inflates and wires the views, and the first data load is posted a moment later.
 * Clicks and typing go to DiscoverPresenter, which calls back through the DiscoverView overrides
 * here to fill both adapters, switch empty-state texts, highlight buttons, show loading and open
 * the profiles page. Bluetooth enabling uses startActivityForResult, and the result goes to one
 * stored callback.
 */
package com.melvovio.app.modules.telratix.discover

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.invisible
import com.telratix.loopdmodules.util.visible
import com.telratix.loopdmodules.util.MvpBlurDialogFragment
import com.telratix.loopdmodules.util.RxPermissionsModule
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.view.PagingHListView
import com.melvovio.app.modules.telratix.discover.discoveredprofiles.DiscoveredProfilesFragment
import com.melvovio.app.modules.telratix.discover.viewmodel.DiscoveredAttendeeItem
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.utils.LO
import com.melvovio.app.utils.Navigation
import com.melvovio.naseba7855.R

import it.sephiroth.android.library.widget.AbsHListView
import it.sephiroth.android.library.widget.AdapterView
import it.sephiroth.android.library.widget.HListView

import timber.log.Timber

class DiscoverFragment : MvpBlurDialogFragment<DiscoverView, DiscoverPresenter>(), DiscoverView {

    companion object {
        const val TAG = "DiscoverFragment"

        /**
         * Request code that onActivityResult matches to know a result belongs to
         * requestEnableBluetooth.
         */
        private const val REQUEST_ENABLE_BT = 1
        /**
         * Milliseconds between the view being created and presenter.loadData running, used in
         * onViewCreated.
         */
        private const val DIALOG_PAGE_LOAD_DATA_DELAY = 200L

        fun newInstance(): DiscoverFragment {
            return DiscoverFragment()
        }
    }

    private lateinit var discoverComponent: DiscoverComponent
    private lateinit var fragmentUtil: FragmentUtil
    /**
     * Holds at most one pending Bluetooth request; a second requestEnableBluetooth before a result
     * replaces the first callback, which then never fires.
     */
    private var enableBluetoothCallback: ((Boolean) -> Unit)? = null

    private lateinit var rootView: View
    private var discoveredUsersAdapter: DiscoveredUsersAdapter? = null
    private var discoveredAvatarsAdapter: DiscoveredAvatarsAdapter? = null
    /**
     * The list the user last touched; the scroll listeners mirror scrolling only from this view,
     * so the list being moved by code does not echo its scroll back.
     */
    private var touchSource: View? = null

    private fun injectDependencies() {
        // If the fragment has no context or activity yet, it returns without building the
        // component, and discoverComponent and fragmentUtil stay uninitialized; reading these
        // lateinit properties later throws UninitializedPropertyAccessException.
        context ?: return
        val currentActivity = activity ?: return

        discoverComponent = DaggerDiscoverComponent.builder()
                .fragmentUtilModule(FragmentUtilModule(this))
                .discoverModule(DiscoverModule(context!!))
                .userServiceModule(UserServiceModule(context!!))
                .realmHandlerModule(RealmHandlerModule(context!!))
                .tcDbServiceModule(TcDbServiceModule(context!!))
                .rxPermissionsModule(RxPermissionsModule(currentActivity))
                .build()
        fragmentUtil = discoverComponent.fragmentUtil()
    }

    override fun createPresenter(): DiscoverPresenter {
        return discoverComponent.presenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so discoverComponent is already set when createPresenter
        // reads it.
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_dialog_fragment_discover, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initTheme()
        initViews()
        // The layout is bound to the database before any load is posted, so loadData finds it
        // ready.
        presenter.bindLayoutWithDb(view.context)

        // Handler() with no looper uses the current thread's looper, so the load runs on the main
        // thread after the delay rather than during view creation.
        Handler().postDelayed({ presenter.loadData() }, DIALOG_PAGE_LOAD_DATA_DELAY)
    }

    private fun initTheme() {
        // -0x1 is the ARGB int 0xFFFFFFFF (opaque white), applied to the discover icon before its
        // background is themed.
        ViewThemeHelper.changeViewColor(rootView, -0x1,
                R.id.discoverIcon)

        ViewThemeHelper.changeViewBackgroundColor(rootView, LO.getLo("buttonBackgroundColor"),
                R.id.discoverIcon,
                R.id.detailInfoHeader,
                R.id.profileFieldValue, R.id.profileInterest, R.id.searchText)
    }

    fun initViews() {
        rootView.findViewById<ImageView>(R.id.closeButton).setOnClickListener { dismiss() }

        initDiscoveredUserListView()
        initDiscoveredAvatarListView()
        syncScrollingForTwoListView()
        initSearchBar()
        initPrivacyButtons()
        initDistanceButtons()
    }

    private fun initDiscoveredUserListView() {
        val localContext = context ?: return

        discoveredUsersAdapter = DiscoveredUsersAdapter(localContext, ArrayList())
        // Empty header and footer views pad the ends of the list; the header takes adapter
        // position 0, so click positions are shifted in onItemClick.
        rootView.findViewById<PagingHListView>(R.id.discoveredUserList).addHeaderView(View(localContext))
        rootView.findViewById<PagingHListView>(R.id.discoveredUserList).addFooterView(View(localContext))
        // Paging starts switched off until the presenter reports more data through setHasMoreData.
        rootView.findViewById<PagingHListView>(R.id.discoveredUserList).hasMoreItems = false
        rootView.findViewById<PagingHListView>(R.id.discoveredUserList).adapter = discoveredUsersAdapter
        rootView.findViewById<PagingHListView>(R.id.discoveredUserList).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // The list has an empty header view at position 0
                val realPosition = if (position == 0) position else position - 1
                // The presenter gets the adjusted index and the item's id; the double bang throws
                // if the adapter is null or has no item at that index.
                presenter.onDiscoveredUserItemClick(localContext, realPosition, discoveredUsersAdapter!!.getItem(realPosition)!!.id)
            }
        }
    }

    private fun initDiscoveredAvatarListView() {
        val currentActivity = activity ?: return
        val localContext = context ?: return

        discoveredAvatarsAdapter = DiscoveredAvatarsAdapter(localContext, ArrayList())

        val screenWidth = GeneralUtil.getScreenSize(currentActivity).widthPixels
        val avatarItemWidth = GeneralUtil.convertDpToPixel(42F, localContext)
        // Header width is half the screen minus one and a half avatars. Example: a 1080 px screen
        // with 126 px avatars (42 dp at density 3) gives 540 - 189 = 351. If each avatar is that
        // wide, the second avatar then spans 477 to 603, centred on 540.
        val avatarHeaderWidth = (screenWidth / 2.0 - avatarItemWidth * 1.5).toInt()

        val emptyHeader = View(currentActivity)
        emptyHeader.layoutParams = AbsHListView.LayoutParams(avatarHeaderWidth, 0)
        val emptyFooter = View(currentActivity)
        emptyFooter.layoutParams = AbsHListView.LayoutParams(avatarHeaderWidth, 0)

        rootView.findViewById<HListView>(R.id.avatarList).addHeaderView(emptyHeader)
        rootView.findViewById<HListView>(R.id.avatarList).addFooterView(emptyFooter)
        rootView.findViewById<HListView>(R.id.avatarList).adapter = discoveredAvatarsAdapter
    }

    private fun syncScrollingForTwoListView() {
        val currentActivity = activity ?: return
        val localContext = context ?: return

        // Both touch listeners return false, so the list still gets the event; they only record
        // which list the finger is on.
        rootView.findViewById<PagingHListView>(R.id.discoveredUserList)
                .setOnTouchListener { touchSource, _ ->
                    this.touchSource = touchSource
                    false
                }

        rootView.findViewById<HListView>(R.id.avatarList)
                .setOnTouchListener { touchSource, _ ->
                    this.touchSource = touchSource
                    false
                }

        val screenWidth = GeneralUtil.getScreenSize(currentActivity).widthPixels
        // Card width is a third of the screen less 32 dp, plus 8 dp. Example at density 3 on 1080
        // px: (1080 - 96) / 3 + 24 = 352 px, so itemWidthRatio = 352 / 126 ≈ 2.79 card pixels per
        // avatar pixel.
        val contactItemWidth = (screenWidth - GeneralUtil.convertDpToPixel(32F, localContext)) / 3 + GeneralUtil.convertDpToPixel(8F, localContext)
        val avatarItemWidth = GeneralUtil.convertDpToPixel(42F, localContext)
        val avatarHeaderWidth = (screenWidth / 2.0 - avatarItemWidth * 1.5).toInt()
        val itemWidthRatio = contactItemWidth / avatarItemWidth

        rootView.findViewById<PagingHListView>(R.id.discoveredUserList)
                .setOnScrollListener(object : AbsHListView.OnScrollListener {

                    override fun onScrollStateChanged(absHListView: AbsHListView, i: Int) {}

                    override fun onScroll(view: AbsHListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

                        // This bails out when there is no child to measure, or when this list is
                        // not the one being touched. The second case is the one reached when the
                        // avatar list's setSelectionFromLeft call scrolls this list.
                        if (view == null || view.getChildAt(0) == null || view != touchSource) return

                        val scrollX = getHListViewScrollX(view, firstVisibleItem, 0,
                                contactItemWidth, GeneralUtil.convertDpToPixel(8F, currentActivity).toInt())
                        // The card list's scroll position is divided by the ratio to get avatar
                        // pixels, and the avatar list is placed with its wider header taken into
                        // account.
                        setHListViewScrollX(rootView.findViewById<HListView>(R.id.avatarList),
                                avatarHeaderWidth, 0, avatarItemWidth, (scrollX / itemWidthRatio).toInt())
                    }
                })

        rootView.findViewById<HListView>(R.id.avatarList)
                .setOnScrollListener(object : AbsHListView.OnScrollListener {

                    override fun onScrollStateChanged(absHListView: AbsHListView, i: Int) {}

                    override fun onScroll(view: AbsHListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

                        if (view == null || view.getChildAt(0) == null || view != touchSource) return

                        // The reverse direction multiplies by the ratio, measuring the avatar list
                        // with its header width and no gap, and placing the card list with no
                        // header width but an 8 dp gap.
                        val scrollX = getHListViewScrollX(view, firstVisibleItem, avatarHeaderWidth, avatarItemWidth, 0) * itemWidthRatio
                        setHListViewScrollX(rootView.findViewById<PagingHListView>(R.id.discoveredUserList),
                                0, GeneralUtil.convertDpToPixel(8F, currentActivity).toInt(),
                                contactItemWidth, scrollX.toInt())
                    }
                })
    }

    private fun getHListViewScrollX(view: AbsHListView, firstVisibleItem: Int, headerWidth: Int,
                                    contactItemWidth: Float, widthBetweenHeader: Int): Int {
        // Builds one horizontal position from the first visible child's left edge. Past the first
        // position it subtracts the widths of the items scrolled by, the header and the gap.
        // Example: firstVisibleItem 3, left -20, item width 100, header 0, gap 8 gives -20 - 200 -
        // 0 - 8 = -228.
        return if (firstVisibleItem <= 0) {
            view.getChildAt(0).left
        } else {
            view.getChildAt(0).left - ((firstVisibleItem - 1) * contactItemWidth).toInt() - headerWidth - widthBetweenHeader
        }
    }

    private fun setHListViewScrollX(listView: HListView, headerWidth: Int, widthBetweenHeader: Int,
                                    itemWidth: Float, scrollX: Int) {

        var aScrollX = scrollX
        var firstVisibleItem: Int
        var offset = 0F

        // Any value below header plus gap, negatives included, is applied as a left offset on
        // position 0.
        if (aScrollX < headerWidth + widthBetweenHeader) {
            firstVisibleItem = 0
            offset = aScrollX.toFloat()
        } else {
            // Otherwise the header and gap are taken off, and whole item widths are stepped
            // through until less than one item is left. The loop runs at most childCount times.
            // Example: header 100, gap 0, item 42, scrollX 200 leaves 100, then 58 and 16, so it
            // selects position 3 at offset 16.
            aScrollX = aScrollX - (headerWidth + widthBetweenHeader)
            firstVisibleItem = 1

            val range = 0..listView.childCount - 1
            for (i in range) {
                if (aScrollX <= 0) {
                    break
                }

                if (aScrollX < itemWidth) {
                    offset = aScrollX.toFloat()
                    break
                }

                aScrollX = aScrollX - itemWidth.toInt()
                firstVisibleItem += 1
            }
        }

        // Positions the list by selecting an item at a left offset instead of calling scrollTo.
        listView.setSelectionFromLeft(firstVisibleItem, offset.toInt())
    }

    private fun initSearchBar() {
        rootView.findViewById<ImageView>(R.id.searchButton)
                .setOnClickListener(SearchButtonClickListener(this, 300L))
        rootView.findViewById<ImageView>(R.id.searchBarCloseButton)
                .setOnClickListener(SearchBarCloseClickListener(this, 300L))
        rootView.findViewById<EditText>(R.id.searchText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Filters on every change, including the reset to an empty string in
                // hideSearchBar, which brings back the unfiltered list.
                presenter.filterDiscoveredAttendees(s.toString())
            }

            override fun afterTextChanged(s: Editable) {}
        })
        rootView.findViewById<EditText>(R.id.searchText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                GeneralUtil.hideSoftKeyboard(view)
                true
            } else {
                false
            }
        }
    }

    private fun initPrivacyButtons() {
        // Shows "privacy off" as the starting state until the presenter reports the stored setting
        // through setPrivacy.
        setPrivacy(false)

        rootView.findViewById<Button>(R.id.privacyOnButton).setOnClickListener {
            // Turning privacy on sends discoverable = false; the off button sends true.
            presenter.updateDiscoverable(false)
        }
        rootView.findViewById<Button>(R.id.privacyOffButton).setOnClickListener {
            presenter.updateDiscoverable(true)
        }
    }

    private fun initDistanceButtons() {
        rootView.findViewById<Button>(R.id.distanceNearbyButton).setOnClickListener {
            // Nearby sends false and Event sends true, the same meaning that setDistance takes for
            // isDiscoverByEvent.
            presenter.updateDiscoverDistance(false)
        }
        rootView.findViewById<Button>(R.id.distanceEventButton).setOnClickListener {
            presenter.updateDiscoverDistance(true)
        }
    }

    override fun showSearchBar() {
        gone(rootView.findViewById<RelativeLayout>(R.id.actionBar))

        visible(rootView.findViewById<RelativeLayout>(R.id.searchBar))

        val searchBar = rootView.findViewById<EditText>(R.id.searchText)
        showSoftKeyboard(searchBar)
    }

    override fun hideSearchBar() {
        GeneralUtil.hideSoftKeyboard(view)

        visible(rootView.findViewById<RelativeLayout>(R.id.actionBar))

        gone(rootView.findViewById<RelativeLayout>(R.id.searchBar))

        rootView.findViewById<EditText>(R.id.searchText).setText("")
    }

    private fun showSoftKeyboard(focusView: View) {
        // Posting waits until the view has been laid out; the activity check skips the keyboard if
        // the fragment was detached in the meantime.
        focusView.post {
            activity ?: return@post
            focusView.requestFocusFromTouch()
            val lManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            lManager.showSoftInput(focusView, 0)
        }
    }

    override fun setData(discoveredAttendeeItems: List<DiscoveredAttendeeItem>) {
        // Each adapter gets its own ArrayList copy of the items, so the two lists and the caller's
        // list share no backing list.
        discoveredUsersAdapter?.clear()
        discoveredUsersAdapter?.addAll(ArrayList(discoveredAttendeeItems))
        discoveredUsersAdapter?.notifyDataSetChanged()

        discoveredAvatarsAdapter?.clear()
        discoveredAvatarsAdapter?.addAll(ArrayList(discoveredAttendeeItems))
        discoveredAvatarsAdapter?.notifyDataSetChanged()

        // The counter shows the size of the list passed in, so after filtering it counts only the
        // matches.
        rootView.findViewById<TextView>(R.id.discoveredUsersAmount).text = discoveredAttendeeItems.size.toString()
    }

    override fun showNoDataEventView() {
        visible(rootView.findViewById<TextView>(R.id.noDataEventText))
        invisible(rootView.findViewById<TextView>(R.id.noDataNearbyText))
    }

    override fun showNoDataNearbyView() {
        invisible(rootView.findViewById<TextView>(R.id.noDataEventText))
        visible(rootView.findViewById<TextView>(R.id.noDataNearbyText))
    }

    override fun hideNoDataView() {
        invisible(rootView.findViewById<TextView>(R.id.noDataEventText))
        invisible(rootView.findViewById<TextView>(R.id.noDataNearbyText))
    }

    /**
     * Exactly one of each button pair is drawn at full opacity and the other at 0.3, which marks
     * the active option.
     */
    override fun setPrivacy(isPrivacyOn: Boolean) {
        if (isPrivacyOn) {
            rootView.findViewById<Button>(R.id.privacyOnButton).alpha = 1.0F
            rootView.findViewById<Button>(R.id.privacyOffButton).alpha = 0.3F

        } else {
            rootView.findViewById<Button>(R.id.privacyOnButton).alpha = 0.3F
            rootView.findViewById<Button>(R.id.privacyOffButton).alpha = 1.0F
        }
    }

    override fun setDistance(isDiscoverByEvent: Boolean) {
        if (isDiscoverByEvent) {
            rootView.findViewById<Button>(R.id.distanceEventButton).alpha = 1.0F
            rootView.findViewById<Button>(R.id.distanceNearbyButton).alpha = 0.3F

        } else {
            rootView.findViewById<Button>(R.id.distanceEventButton).alpha = 0.3F
            rootView.findViewById<Button>(R.id.distanceNearbyButton).alpha = 1.0F
        }
    }

    override fun setHasMoreData(hasMore: Boolean) {
        rootView.findViewById<PagingHListView>(R.id.discoveredUserList).hasMoreItems = hasMore
    }

    override fun navigateToDiscoveredProfilesPage(keyword: String, initPosition: Int) {
        activity ?: return

        // initPosition must be a valid index in the card adapter, or the double bangs throw. The
        // item is marked read and the list redrawn before the profiles page opens.
        discoveredUsersAdapter!!.getItem(initPosition)!!.read = true
        discoveredUsersAdapter?.notifyDataSetChanged()

        val discoveredProfilesIntent = DiscoveredProfilesFragment.getCallingIntent(keyword, initPosition)

        Navigation.open(activity!!, discoveredProfilesIntent, Navigation.TELRATIX_DISCOVERED_PROFILES,
                getString(com.telratix.loopdmodules.R.string.page_title_discovered_profiles))
    }

    override fun showLoadingView() {
        fragmentUtil.showLoadingDialog()
    }

    override fun dismissLoadingView() {
        fragmentUtil.dismissLoadingDialog()
    }

    override fun isLoadingViewShowing(): Boolean {
        return fragmentUtil.isLoadingDialogShowing()
    }

    override fun requestEnableBluetooth(callback: (Boolean) -> Unit) {
        enableBluetoothCallback = callback

        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // Every result other than RESULT_CANCELED, including custom codes, counts as Bluetooth
            // enabled.
            if (resultCode == Activity.RESULT_CANCELED) {
                enableBluetoothCallback?.invoke(false)
            } else {
                enableBluetoothCallback?.invoke(true)
            }
            // The callback is cleared so it fires only once per request.
            enableBluetoothCallback = null
        }

        // Other request codes pass straight to the superclass.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) {
        GeneralUtil.showToast(context, text, resId, duration, *strParams)
    }

    override fun showCroutonWithVibrate(text: String?, resId: Int?, vararg strParams: Any) {
        // The crouton is attached to the root view, which must be a ViewGroup, and each one also
        // triggers a vibration.
        GeneralUtil.showCrouton(activity, text, resId, rootView as ViewGroup, *strParams)

        GeneralUtil.vibrate(context)
    }

    override fun onDestroyView() {
        // The loading dialog is closed before the view goes away, so it does not stay on screen
        // after the fragment's view is gone.
        dismissLoadingView()

        super.onDestroyView()
    }

    internal fun doIfNotLoading(task: () -> Unit) {
        // While the loading dialog is showing, the task is dropped and only logged; it is not
        // queued for later.
        if (isLoadingViewShowing()) {
            Timber.d("Is loading... ignore action")

        } else {
            task()
        }
    }
}
