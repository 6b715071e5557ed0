/*
 * Shows the user's contacts in a two-column grid with a full-width contact-requests header, and
 * hosts a blurred, sliding discover panel on top of it. The fragment is a Mosby MVP view. It
 * builds its Dagger component in onCreate so that createPresenter can take the presenter from it.
 * It then prepares the theme and views in onViewCreated and asks the presenter to load data. The
 * presenter answers through the ContactsView methods, which fill the adapter and toggle the empty
 * layout, the loading dialog and the discover panel. User actions reach the presenter either
 * directly (search text, pull to refresh, delete) or through PublishSubjects shared with child
 * fragments: the sorting dialog emits sort keys and the discover panel signals completion. Those
 * two subscriptions are made while the views are set up and released in onDestroyView.
 */
package com.melvovio.app.modules.telratix.contacts

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout

import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.DebouncedOnClickListener
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.visible
import com.telratix.loopdmodules.util.RxPermissionsModule
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.melvovio.app.modules.launcher.Login
import com.melvovio.app.modules.telratix.contactprofile.ContactProfileFragment
import com.melvovio.app.modules.telratix.contacts.contactrequests.ContactRequestsFragment
import com.melvovio.app.modules.telratix.contacts.exportcontacts.ExportContactsDialogFragment
import com.melvovio.app.modules.telratix.contacts.viewmodel.ContactItem
import com.melvovio.app.modules.telratix.discover.discoverpanel.DiscoverPanelFragment
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.ActionBarHelper
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.modules.telratix.util.TCAnalyticsHelper
import com.melvovio.app.utils.LO
import com.melvovio.app.utils.MixpanelHandler
import com.melvovio.app.utils.Navigation
import com.melvovio.app.utils.UI
import com.melvovio.app.utils.usermodule.UserModule
import com.melvovio.app.views.SearchBar
import com.melvovio.naseba7855.R

import eightbitlab.com.blurview.BlurView

import rx.android.schedulers.AndroidSchedulers
import rx.Subscription
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

class ContactsFragment : MvpFragment<ContactsView, ContactsPresenter>(), ContactsView {
  private lateinit var contactsComponent: ContactsComponent
  private lateinit var fragmentUtil: FragmentUtil
  private var adapter: ContactsAdapter? = null
  private lateinit var rootView: View
  /**
   * Handed to every sorting dialog opened by openSortDialog. The single subscription made in
   * initSortButton forwards each emitted key to presenter.sortContacts on the main thread, so
   * reopening the dialog needs no new wiring.
   */
  private var onSortKeyChangedSubject: PublishSubject<CONTACTS_SORT_KEY> = PublishSubject.create()
  /**
   * Passed to each DiscoverPanelFragment created in attachDiscoverContentView. Any emission
   * collapses the panel through stopDiscover.
   */
  private var discoverPanelCompletedSubject: PublishSubject<Void> = PublishSubject.create()
  /**
   * Kept so onDestroyView can unsubscribe. A fresh subscription is made each time the view is
   * created again.
   */
  private var sortKeySubscription: Subscription? = null
  private var discoverPanelSubscription: Subscription? = null

  companion object {
    const val TAG = "ContactsFragment"
    /**
     * The id is reused by findItem right after the item is added. The order value places the
     * export item among the other menu entries.
     */
    private val EXPORT_ITEM_ID = 1
    private val EXPORT_ITEM_ORDER = 11
    /**
     * Serves both as the grid's span count and as the span of the full-width requests header.
     */
    private val GRID_COLUMN_COUNT = 2
  }

  /**
   * The component is built only when both context and activity are present. Otherwise
   * contactsComponent and fragmentUtil stay uninitialized, and createPresenter or any dialog call
   * would throw when it reads them.
   */
  private fun injectDependencies() {
    val context = context
    context?.let {
      val activity = activity
      activity?.let {
        contactsComponent = DaggerContactsComponent.builder()
            .contactsModule(ContactsModule())
            .fragmentUtilModule(FragmentUtilModule(this))
            .userServiceModule(UserServiceModule(context))
            .realmHandlerModule(RealmHandlerModule(context))
            .tcDbServiceModule(TcDbServiceModule(context))
            .rxPermissionsModule(RxPermissionsModule(activity))
            .build()
        fragmentUtil = contactsComponent.fragmentUtil()
      }
    }
  }

  override fun createPresenter(): ContactsPresenter {
    return contactsComponent.presenter()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs before super.onCreate so the component exists before Mosby asks createPresenter for the
    // presenter.
    injectDependencies()
    super.onCreate(savedInstanceState)
    setHasOptionsMenu(true)
    // Pans the window for the soft keyboard instead of resizing it, so the grid and sliding panel
    // keep their size while the search bar has focus.
    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    rootView = inflater.inflate(R.layout.telratix_fragment_contacts, container, false) as ViewGroup
    return rootView
  }

  /**
   * Adds an export action that is always shown, then installs a SearchBar. Its text callback
   * filters the contacts through the presenter on every change, while submitting does nothing
   * extra.
   */
  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    menu.add(0, EXPORT_ITEM_ID, EXPORT_ITEM_ORDER, com.telratix.loopdmodules.R.string.export_contacts)
    val exportItem = menu.findItem(EXPORT_ITEM_ID)
    // Without a context the export item keeps no tinted icon, but it is still added and clickable.
    context?.let {
      exportItem.icon = UI.getColorOverlay(ContextCompat.getDrawable(it, com.telratix.loopdmodules.R.drawable.ic_export),
          LO.getLo("buttonBackgroundColor"))
    }
    exportItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
    exportItem.setOnMenuItemClickListener {
      openExportDialog()
      true
    }
    SearchBar(object: SearchBar.TextChangedListener {
      override fun textChanged(s: CharSequence, count: Int) {
        presenter.filterContacts(s.toString())
      }

      override fun onQueryTextSubmit(query: String) {
      }
    }).onCreateOptionsMenu(menu, inflater)
    super.onCreateOptionsMenu(menu, inflater)
  }


  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Theme and views are prepared before loadData so presenter callbacks such as setData find the
    // adapter and layouts in place.
    initTheme()
    initViews()
    presenter.loadData()
  }

  private fun initTheme() {
    ViewThemeHelper.initViewThemeById("LIGHT",
        rootView, R.id.noDataIcon, R.id.noDataHint, R.id.noDataButton)
    ViewThemeHelper.changeViewColor(rootView,
        LO.getLo("buttonBackgroundColor"), R.id.retryButton)
    ViewThemeHelper.changeViewColor(rootView,
        Color.WHITE, R.id.discoverButton, R.id.dragedDiscoverButton)
    ViewThemeHelper.changeViewBackgroundColor(rootView,
        LO.getLo("buttonBackgroundColor"), R.id.discoverButton, R.id.dragedDiscoverButton)
    ViewThemeHelper.changeViewColor(rootView,
        Color.WHITE, R.id.sortButton)
    ViewThemeHelper.changeViewBackgroundColor(rootView,
        LO.getLo("buttonBackgroundColor"), R.id.sortButton)
    setBottomOverlayColor(Color.WHITE)
  }

  /**
   * The gradient runs from the full colour at the bottom to the same RGB with alpha cleared at the
   * top. For Color.WHITE, 0xFFFFFFFF and 0x00FFFFFF gives 0x00FFFFFF, a transparent white, so
   * content fades out under the bottom edge.
   */
  fun setBottomOverlayColor(color: Int) {
    // Create a GradientDrawable with the color
    val gradient = GradientDrawable(
        GradientDrawable.Orientation.BOTTOM_TOP,
        intArrayOf(
            color,  // start color
            (color  and 0x00FFFFFF)    // end color, only RGB values are used
        )
    )

    // Apply it to the ImageView overlay
    val overlay = rootView.findViewById<View>(R.id.bottomOverlay) as ImageView
    overlay.setImageDrawable(gradient)
  }

  private fun initViews() {
    activity?.let {
      context?.let {
        // Assumes the host is an AppCompatActivity. requireNotNull throws IllegalArgumentException
        // when that activity has no support action bar.
        val supportActionBar = requireNotNull((activity as AppCompatActivity).supportActionBar)
        ActionBarHelper(it, supportActionBar).initActionbar(arguments)
        initGridView()
        initSwipeRefreshLayout()
        initNoDataButton()
        initSortButton()
        initDiscoverPanel()
        initInfoView()
      }
    }
  }

  /**
   * The debounced info button hides the info view and then expands the discover panel, the same
   * way the discover button does.
   */
  private fun initInfoView() {
    rootView.findViewById<ImageView>(R.id.discoverInfoButton)
        .setOnClickListener(object : DebouncedOnClickListener(300) {
          override fun onDebouncedClick(v: View) {
            gone(rootView.findViewById(R.id.contactsDiscoverInfo))
            startDiscover()
          }
        })
  }

  /**
   * Connects three adapter streams to the main thread. Taps open a contact's profile, and items
   * whose id is null are ignored. Delete requests go to the presenter. A tap on the requests
   * header opens the requests page.
   */
  private fun initGridView() {
    context?.let {
      adapter = ContactsAdapter(it)
      adapter?.let { contactsAdapter ->
        contactsAdapter.clickObservable
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { contactItem ->
              contactItem.id?.let {
                navigateToContactProfilePage(it)
              }
            }
        contactsAdapter.deleteObservable
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { contactItem ->
              presenter.deleteContact(contactItem.id!!)
            }
        contactsAdapter.requestsClickObservable
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
              navigateToContactRequestsPage()
            }
      }
      rootView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
      val layoutManager = GridLayoutManager(it, GRID_COLUMN_COUNT)
      // A contact cell takes one of the two columns, and the requests header takes both, so it
      // spans the full width. Any other view type, or a null adapter, reaches the throw, so a new
      // view type must be added here.
      layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
          when(adapter?.getItemViewType(position)) {
            ContactsAdapter.TYPE_CONTACTS -> return 1
            ContactsAdapter.TYPE_CONTACT_REQUESTS_HEADER -> return GRID_COLUMN_COUNT
          }
          throw RuntimeException("Unexpected view type")
        }
      }
      rootView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
    }
  }

  /**
   * Pull to refresh asks the presenter to resync contacts and requesters. The spinner keeps
   * turning until the presenter calls dismissPullRefreshLoadingView.
   */
  private fun initSwipeRefreshLayout() {
    rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = true;
    rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        .setColorSchemeResources(com.telratix.loopdmodules.R.color.request_sent_panel_color,
            com.telratix.loopdmodules.R.color.in_contact_panel_color)
    rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        .setOnRefreshListener {
          presenter.updateContactsAndRequestersToDb(false)
        }
  }

  private fun initNoDataButton() {
  }

  private fun initSortButton() {
    rootView.findViewById<ImageView>(R.id.sortButton).setOnClickListener {
      openSortDialog()
    }
    sortKeySubscription = onSortKeyChangedSubject.asObservable()
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { sortKey ->
          presenter.sortContacts(sortKey)
        }
  }

  private fun initDiscoverPanel() {
    activity?.let {
      // BlurView renders through hardware drawing, so the window is flagged as hardware
      // accelerated before the blur is set up over the root view.
      it.window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
          WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
      rootView.findViewById<BlurView>(R.id.discoverLayout).setupWith(rootView as ViewGroup)
          .windowBackground(it.window.decorView.background) // optional
          .blurRadius(3f)
      rootView.findViewById<ImageView>(R.id.discoverButton)
          .setOnClickListener(object : DebouncedOnClickListener(300) {
        override fun onDebouncedClick(v: View) {
          startDiscover()
        }
      })
      discoverPanelSubscription = discoverPanelCompletedSubject.asObservable()
          .subscribeOn(Schedulers.computation())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe {
            stopDiscover()
          }
      rootView.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).addPanelSlideListener(object :
          SlidingUpPanelLayout.PanelSlideListener {
        // slideOffset runs from 0 when collapsed to 1 when expanded. The blur layer fades in on
        // the curve (offset / 0.15)^0.3. For example, 0.05 gives about 0.72, and from 0.15 on it
        // stays fully opaque. The two discover buttons crossfade linearly: at 0.4 the dragged one
        // has alpha 0.4 and the other 0.6.
        override fun onPanelSlide(panel: View, slideOffset: Float) {
          val maxBlurOffset = 0.15
          if (slideOffset <= maxBlurOffset) {
            //apply smoother alpha curve
            rootView.findViewById<BlurView>(R.id.discoverLayout)
                .alpha = Math.pow(slideOffset / maxBlurOffset, 0.3).toFloat()
          } else {
            rootView.findViewById<BlurView>(R.id.discoverLayout).alpha = 1f
          }
          rootView.findViewById<ImageView>(R.id.dragedDiscoverButton).alpha = slideOffset
          rootView.findViewById<ImageView>(R.id.discoverButton).alpha = 1 - slideOffset
        }

        // When expanded, the blur layer becomes clickable so it consumes touches meant for the
        // grid below. The presenter then checks the location permission and may call
        // attachDiscoverContentView. Collapsing removes the panel fragment so the next expand
        // creates a fresh one. Dragging and other states are ignored.
        override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState) {
          when(newState) {
            SlidingUpPanelLayout.PanelState.EXPANDED -> {
              rootView.findViewById<BlurView>(R.id.discoverLayout).isClickable = true
              presenter.checkLocationPermissionThenAttechDiscoverContentView()
            }
            SlidingUpPanelLayout.PanelState.COLLAPSED -> {
              rootView.findViewById<BlurView>(R.id.discoverLayout).isClickable = false
              //dettach discover content view
              if (isAdded) {
                // it here is the activity captured by the outer let in initDiscoverPanel.
                val fm: FragmentManager = it.supportFragmentManager
                var discoverPanelFragment: Fragment? = fm.findFragmentByTag(DiscoverPanelFragment.TAG)
                if (discoverPanelFragment != null) {
                  // commitAllowingStateLoss lets the removal run even if the collapse finishes
                  // after the activity has saved its state.
                  fm.beginTransaction().remove(discoverPanelFragment).commitAllowingStateLoss()
                }
              }
            }
            else -> {}
          }
        }
      })
    }
  }

  /**
   * replace keeps at most one panel fragment in the container. It uses the same tag that the
   * collapse handler looks up for removal.
   */
  override fun attachDiscoverContentView() {
    if (isAdded) {
      activity?.let {
        val fm: FragmentManager = it.supportFragmentManager
        fm.beginTransaction().replace(R.id.discoverContainer,
            DiscoverPanelFragment.newInstance(discoverPanelCompletedSubject), DiscoverPanelFragment.TAG)
            .commitAllowingStateLoss()
      }
    }
  }

  override fun dismissPullRefreshLoadingView() {
    // Only clears the spinner when a pull refresh is actually running.
    if (rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
      rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }
  }

  /**
   * The sliding layout stays visible alongside the empty-state layout, so discover remains
   * reachable when there are no contacts.
   */
  override fun showNoDataLayout() {
    visible(rootView.findViewById(R.id.slidingLayout))
    visible(rootView.findViewById<RelativeLayout>(R.id.noDataLayout))
  }

  override fun hideNoDataLayout() {
    // Also hides the discover info view, which is only meant to accompany the empty state.
    gone(rootView.findViewById(R.id.contactsDiscoverInfo))
    visible(rootView.findViewById(R.id.slidingLayout))
    gone(rootView.findViewById<RelativeLayout>(R.id.noDataLayout))
  }

  /**
   * Replaces the whole list and rebinds every item. Filtering and sorting results arrive here as
   * well.
   */
  override fun setData(data: List<ContactItem>) {
    adapter?.items = data
    adapter?.notifyDataSetChanged()
  }

  override fun setContactRequestCount(count: Int) {
    // Pending requests alone are enough to leave the empty state, so the requests header can be
    // shown. A count of zero or less leaves the layouts as they are.
    if (count > 0) {
      hideNoDataLayout()
    }
    adapter?.contactRequestCount = count
    adapter?.notifyDataSetChanged()
  }

  /**
   * Acts only when the panel is not already expanded. Expanding triggers the EXPANDED branch of
   * the slide listener.
   */
  override fun startDiscover() {
    if (!isDiscovering()) {
      rootView.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
          .panelState = SlidingUpPanelLayout.PanelState.EXPANDED
    }
  }

  override fun stopDiscover() {
    // Collapses only from EXPANDED, so a panel that is still being dragged is left alone.
    if (isDiscovering()) {
      rootView.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
          .panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }
  }

  override fun isDiscovering(): Boolean {
    // Returns false when the sliding layout cannot be found.
    return rootView.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout)
        ?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED
  }

  /**
   * Touch control decides whether the user can drag the panel open; startDiscover and stopDiscover
   * still change its state directly.
   */
  override fun enableDiscover() {
    rootView.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).setTouchEnabled(true)
  }

  override fun disableDiscover() {
    rootView.findViewById<SlidingUpPanelLayout>(R.id.slidingLayout).setTouchEnabled(false)
  }

  /**
   * Opens the profile page through Navigation with the page key and a localized title.
   */
  override fun navigateToContactProfilePage(contactId: Long) {
    activity?.let {
      Navigation.open(it,
          ContactProfileFragment.getCallingIntent(contactId),
          Navigation.TELRATIX_CONTACT_PROFILE,
          getString(com.telratix.loopdmodules.R.string.page_title_contact_profile))
    }
  }

  override fun navigateToContactRequestsPage() {
    activity?.let {
      Navigation.open(it,
          ContactRequestsFragment.getCallingIntent(),
          Navigation.TELRATIX_CONTACT_REQUESTS,
          getString(com.telratix.loopdmodules.R.string.page_title_contact_requests))
    }
  }

  /**
   * Collapses the panel first so the dialog never opens over it. The dialog receives the shared
   * sort-key subject.
   */
  override fun openSortDialog() {
    stopDiscover()
    val dialogFragment = ContactsSortingDialogFragment.newInstance(onSortKeyChangedSubject)
    fragmentUtil.showDialogFragment(dialogFragment as DialogFragment, ContactsSortingDialogFragment.TAG)
  }

  /**
   * Hides the keyboard, then shows the dialog after 100 ms, or after 300 ms when the panel was
   * expanded. Handler() binds to the looper of the calling thread, which is the main thread here.
   */
  override fun openExportDialog() {
    GeneralUtil.hideSoftKeyboard(view)
    // longer delay when the discover panel has to collapse first
    var delay: Long = 100
    if (isDiscovering()) {
      stopDiscover()
      delay = 300
    }
    val handler = Handler()
    handler.postDelayed({
      val dialogFragment = ExportContactsDialogFragment.newInstance()
      fragmentUtil.showDialogFragment(dialogFragment as DialogFragment,
          ExportContactsDialogFragment.TAG)
    }, delay)
  }

  override fun haveInternet(): Boolean {
    return GeneralUtil.haveInternet(context)
  }

  /**
   * Pull to refresh is switched off while the blocking loading dialog is up, so the two progress
   * indicators never overlap. dismissLoadingView switches it back on.
   */
  override fun showLoadingView() {
    rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
    fragmentUtil.showLoadingDialog()
  }

  override fun dismissLoadingView() {
    fragmentUtil.dismissLoadingDialog()
    rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = true
  }

  override fun isLoadingViewShowing(): Boolean  = fragmentUtil.isLoadingDialogShowing()

  override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) {
    GeneralUtil.showToast(context, text, resId, duration, *strParams)
  }

  /**
   * requestCode is not checked, so any returning activity reaches this method. A result code of
   * 415 without data ends this activity with 415 as well, forwarding eventid and a link such as
   * "/launcherId:7" for a launcherid of "7". Any other result ends the activity when the user is
   * not logged in, for example after leaving the Login screen.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    if (resultCode == 415) {
      if (isAdded && data == null) {
        val intent = Intent()
        arguments?.let {
          intent.putExtra("eventid", arguments?.getString("eventid"))
          intent.putExtra("linktomodule", "/launcherId:"+arguments?.getString("launcherid"))
        }
        activity?.setResult(415, intent)
        activity?.finish()
      }
    } else if (activity != null && !UserModule.isLoggedIn(activity!!)) {
      activity?.finish()
    }
  }

  /**
   * Login is started for a result, so its outcome is handled by onActivityResult above.
   */
  override fun openLoginPage() {
    val i = Intent(activity, Login::class.java)
    i.putExtra("homebutton", true)
    i.putExtra("restart", true)
    startActivityForResult(i, 0)
  }

  override fun closePage() {
    activity?.finish()
  }

  override fun onPause() {
    // Collapsing on pause also removes the panel fragment through the COLLAPSED callback.
    stopDiscover()
    super.onPause()
  }

  override fun onDestroyView() {
    // Releases the subscriptions to the sort and discover subjects. initViews creates new ones
    // when the view comes back.
    sortKeySubscription?.unsubscribe()
    sortKeySubscription = null
    discoverPanelSubscription?.unsubscribe()
    discoverPanelSubscription = null
    super.onDestroyView()
  }

  /**
   * Logs analytics on every resume and tracks a page view with the launcherid argument, or null
   * when it is absent.
   */
  override fun onResume() {
    super.onResume()
    context?.let {
      TCAnalyticsHelper(it).log(arguments)
      arguments?.let {
        MixpanelHandler.trackPageView(MixpanelHandler.ENTITY_LAUNCHER, it.getString("launcherid", null))
      }
    }
  }

  /**
   * Keys emitted by the sorting dialog through onSortKeyChangedSubject and passed unchanged to
   * presenter.sortContacts.
   */
  enum class CONTACTS_SORT_KEY {
    DATE,
    NAME,
    COMPANY,
    TITLE
  }
}
