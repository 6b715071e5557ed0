package com.melvovio.app.modules.telratix.contactprofile.metrecord

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.view.BlurDialogFragment
import com.telratix.loopdmodules.view.DynamicMapFragment
import com.melvovio.app.modules.telratix.base.view.BaseDialogView
import com.melvovio.app.utils.LO
import com.melvovio.naseba7855.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dialog showing when and where a contact was met; each part is drawn only when its arguments are
 * present.
 */
class MetRecordDialogFragment: BlurDialogFragment(), BaseDialogView {
    companion object {
        const val TAG = "MetRecordDialogFragment"

        private val ARG_MET_TIME = "ARG_MET_TIME"
        private val ARG_TIME_ZONE = "ARG_TIME_ZONE"
        private val ARG_MET_LOCATION_LAT = "ARG_MET_LOCATION_LAT"
        private val ARG_MET_LOCATION_LNG = "ARG_MET_LOCATION_LNG"

        fun newInstance(metTime: Date?, timeZone: String?, lat: Double?, lng: Double?): MetRecordDialogFragment {
            val fragment = MetRecordDialogFragment()

            val args = Bundle()
            // Null values are left out of the bundle, and onCreate reads a missing key back as
            // null.
            if (metTime != null) args.putSerializable(ARG_MET_TIME, metTime)
            if (timeZone != null) args.putString(ARG_TIME_ZONE, timeZone)
            if (lat != null) args.putDouble(ARG_MET_LOCATION_LAT, lat)
            if (lng != null) args.putDouble(ARG_MET_LOCATION_LNG, lng)

            fragment.arguments = args

            return fragment
        }
    }

    private lateinit var rootView: View

    //arguments
    private var metTime: Date? = null
    private var timeZone: String? = null
    private var lat: Double? = null
    private var lng: Double? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            metTime = args.getSerializable(ARG_MET_TIME) as Date?
            timeZone = args.getString(ARG_TIME_ZONE)
            // getDouble returns 0.0 for a missing key, so containsKey keeps an absent coordinate
            // null instead of putting the marker at 0,0.
            lat = if (args.containsKey(ARG_MET_LOCATION_LAT)) args.getDouble(ARG_MET_LOCATION_LAT) else null
            lng = if (args.containsKey(ARG_MET_LOCATION_LNG)) args.getDouble(ARG_MET_LOCATION_LNG) else null
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.telratix_dialog_fragment_met_record, container, false)
        // Both steps read rootView, so it is assigned first.
        initTheme()
        initViews()

        return rootView
    }

    fun initTheme() {
        val buttonColorHex = LO.getLo("buttonBackgroundColor")
        ViewThemeHelper.changeViewBackgroundColor(rootView, buttonColorHex,
                R.id.icon)
    }

    private fun initViews() {
        initCloseButton()

        if (metTime != null) {
            setMetTime(metTime!!, timeZone)
        }

        // If either coordinate is missing, the map container stays empty.
        if (lat != null && lng != null) {
            showMap(lat!!, lng!!)
        }
    }

    private fun initCloseButton() {
        rootView.findViewById<ImageView>(R.id.closeButton).setOnClickListener { dismiss() }
    }

    fun setMetTime(metTime: Date, timeZone: String?) {
        var dateFormat = SimpleDateFormat("'Met at' HH:mm 'on' MMM d, yyyy", Locale.getDefault())
        if (timeZone != null)
            // timeZone is appended to "GMT", so it must be an offset such as "+08:00"; a Date at
            // 00:00 UTC then shows as 08:00. TimeZone.getTimeZone falls back to GMT for an ID it
            // cannot parse.
            dateFormat.timeZone = TimeZone.getTimeZone("GMT" + timeZone)

        rootView.findViewById<TextView>(R.id.metTimeText).text = dateFormat.format(metTime)
    }

    fun showMap(lat: Double, lng: Double) {

        val fragment = DynamicMapFragment().apply {

            setMapCallback(object : DynamicMapFragment.MapCallback {
                override fun onMapReady(map: GoogleMap?) {
                    if (map != null) initMap(map, lat, lng)
                }
            })

        }

        // childFragmentManager throws when the fragment is not attached. commitAllowingStateLoss
        // avoids the exception after state is saved, though the transaction may then be lost on
        // restore.
        if (isAdded) {
            childFragmentManager.beginTransaction()
                    .replace(R.id.mapContainerDialog, fragment)
                    .commitAllowingStateLoss()
        }


    }

    private fun initMap(map: GoogleMap, lat: Double, lng: Double) {
        val location = LatLng(lat, lng)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15f))
        // Anchor 0.5,0.5 centres the icon on the point instead of the default bottom centre.
        map.addMarker(MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_pin))
                .anchor(0.5f, 0.5f).position(location))
    }

    override fun showCroutonWithVibrate(text: String?, resId: Int?, vararg strParams: Any) {
        val activity = activity
        if (activity != null) {
            val context = context
            if (context != null) {
                // The layout root must be a ViewGroup or this cast throws.
                GeneralUtil.showCrouton(activity, text, resId, rootView as ViewGroup, *strParams)
                GeneralUtil.vibrate(context)
            }
        }

    }
}
