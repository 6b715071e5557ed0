/*
 * Shows a contact-profile card saying when and where the user met a contact, and opens a details
 * dialog when it is tapped. onCreate builds a Dagger component from the contact id in the
 * arguments, because the presenter and the fragment helper both come from it. onViewCreated themes
 * and wires the card, then asks the presenter to bind the layout to stored data. The presenter
 * calls back through setMetTime, showMap and openMetRecordDialog. showMap swaps in a map fragment
 * whose ready callback draws a fixed, non-interactive marker that sends clicks to the same
 * presenter action as the card.
 */
package com.melvovio.app.modules.telratix.contactprofile.metrecord

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.view.DynamicMapFragment
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.utils.LO
import com.melvovio.naseba7855.R

import java.util.Date

class MetRecordCardFragment : MvpFragment<MetRecordCardView, MetRecordCardPresenter>(), MetRecordCardView {

    private lateinit var rootView: View

    private lateinit var fragmentUtil: FragmentUtil

    private lateinit var metRecordCardComponent: MetRecordCardComponent

    companion object {
        const val TAG = "MetRecordCardFragment"


        private const val ARG_CONTACT_ID = "ARG_CONTACT_ID"


        fun newInstance(contactId: Long): MetRecordCardFragment {
            val fragment = MetRecordCardFragment()
            val args = Bundle()
            args.putLong(ARG_CONTACT_ID, contactId)
            fragment.arguments = args
            return fragment
        }
    }

    private fun injectDependencies(contactId: Long) {
        context?.let {
            // Nothing is built when the fragment has no context, which leaves the component and
            // fragmentUtil uninitialised.
            metRecordCardComponent = DaggerMetRecordCardComponent.builder()
                    .fragmentUtilModule(FragmentUtilModule(this))
                    .metRecordCardModule(MetRecordCardModule(contactId))
                    .userServiceModule(UserServiceModule(it))
                    .realmHandlerModule(RealmHandlerModule(it))
                    .tcDbServiceModule(TcDbServiceModule(it))
                    .build()

            // fragmentUtil comes from the same graph, built with FragmentUtilModule(this), so
            // dialogs are shown through this fragment.
            fragmentUtil = metRecordCardComponent.fragmentUtil()
        }
    }

    override fun createPresenter(): MetRecordCardPresenter {
        return metRecordCardComponent.presenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without arguments the id falls back to 0, and that value goes to the module like any
        // other id.
        val contactId = arguments?.getLong(ARG_CONTACT_ID) ?: 0L
        injectDependencies(contactId)
        // Injection must come first, because createPresenter reads the lateinit
        // metRecordCardComponent, which throws if it is read before the component is built.
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_met_record_card, container, false)
        return rootView
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTheme()
        initViews()
        // This runs after initViews, so the click listener is in place before the data arrives and
        // triggers setMetTime or showMap.
        presenter.bindLayoutWithDb()
    }

    fun initTheme() {
        ViewThemeHelper.initViewThemeById("DARK", rootView, R.id.title, R.id.metTimeLayout,
                R.id.timeIcon, R.id.metRecordMapReplaceBtnText)

        val bgDrawableId = LO.getLo("buttonBackgroundColor")
        ViewThemeHelper.changeViewBackgroundColor(rootView, bgDrawableId,
                R.id.cardBackground, R.id.cardIcon)
    }


    fun initViews() {
        // The whole root is clickable, and the map marker reaches the same presenter action.
        rootView.setOnClickListener {
            presenter.onCardClick()
        }
    }

    /**
     * Set the time that this Contact was met by user.
     *
     * @param text
     * String
     */
    override fun setMetTime(text: String) {
        rootView.findViewById<TextView>(R.id.metTimeText).text = text
    }

    /**
     * Initialize and open up a [DynamicMapFragment] that shows where the user met this Contact.
     */
    override fun showMap(lat: Double, lng: Double) {
        val mapFragment = DynamicMapFragment()

        // The map is configured only once the Google map is ready, and lat and lng are held in
        // this callback until then.
        mapFragment.setMapCallback(object : DynamicMapFragment.MapCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                initMap(googleMap, lat, lng)
            }
        })

        // Only an attached fragment performs the swap; otherwise the new map fragment is dropped.
        if (isAdded) {
            // The map goes through the activity's fragment manager into mapContainer.
            // commitAllowingStateLoss lets the swap go through even after the state has been
            // saved, but the change may then not be restored.
            activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.mapContainer, mapFragment)
                    ?.commitAllowingStateLoss()
        }
    }


    internal fun initMap(map: GoogleMap, lat: Double, lng: Double) {
        val uiSettings = map.uiSettings
        uiSettings?.let {
            // With all gestures off, the map cannot be panned or zoomed, so it acts as a static
            // preview.
            uiSettings.isAllGesturesEnabled = false
        }

        val location = LatLng(lat, lng)
        val markerOptions = MarkerOptions()
        val defaultMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.location_pin)
        markerOptions.icon(defaultMarkerIcon)

        // An anchor of 0.5, 0.5 puts the centre of the pin image, not its bottom edge, on the
        // location.
        markerOptions.anchor(0.5f, 0.5f)
                .position(location)

        // Zoom 15 is applied at once, without animation, centred on the marker position.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15f))
        map.addMarker(markerOptions)

        // Open MetRecord on marker click.
        map.setOnMarkerClickListener {
            presenter.onCardClick()
            // Returning true consumes the click, so the map skips its default marker behaviour of
            // centring and opening an info window.
            true
        }
    }


    /**
     * Opens the MetRecordDialog.
     */
    override fun openMetRecordDialog(date: Date?, timeZone: String?, lat: Double?, lng: Double?) {
        // Any of the four values may be null, and they are passed to the dialog unchanged.
        fragmentUtil.showDialogFragment(
                MetRecordDialogFragment.newInstance(date, timeZone, lat, lng),
                MetRecordDialogFragment.TAG)
    }
}
