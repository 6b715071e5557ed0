// Stand-in for android-maps-extensions' GoogleMap (pl.mg6 package): the map calls the app makes on an extended map.
package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.MarkerOptions;

public interface GoogleMap {

    interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    void setMyLocationEnabled(boolean enabled);

    void setClustering(ClusteringSettings clusteringSettings);

    UiSettings getUiSettings();

    void moveCamera(CameraUpdate update);

    void animateCamera(CameraUpdate update);

    void setOnInfoWindowClickListener(OnInfoWindowClickListener listener);

    Marker addMarker(MarkerOptions options);
}
