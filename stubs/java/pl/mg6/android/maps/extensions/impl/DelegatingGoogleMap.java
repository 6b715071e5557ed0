// Stand-in for android-maps-extensions' DelegatingGoogleMap: the extended map over a Google Maps GoogleMap.
package pl.mg6.android.maps.extensions.impl;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import pl.mg6.android.maps.extensions.ClusteringSettings;
import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.Marker;

/** Each extended marker wraps one marker of the map underneath; clustering settings are kept, not drawn. */
public class DelegatingGoogleMap implements GoogleMap {
    private final com.google.android.gms.maps.GoogleMap real;
    private final Map<com.google.android.gms.maps.model.Marker, Marker> markers = new HashMap<>();
    private ClusteringSettings clusteringSettings = new ClusteringSettings();

    public DelegatingGoogleMap(com.google.android.gms.maps.GoogleMap real) {
        this.real = real;
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        real.setMyLocationEnabled(enabled);
    }

    @Override
    public void setClustering(ClusteringSettings clusteringSettings) {
        // Unlike android-maps-extensions, whose map groups nearby markers into cluster markers by
        // these settings, this stub only keeps them, so every added marker stays on the map on its
        // own.
        this.clusteringSettings = clusteringSettings;
    }

    @Override
    public UiSettings getUiSettings() {
        return real.getUiSettings();
    }

    @Override
    public void moveCamera(CameraUpdate update) {
        real.moveCamera(update);
    }

    @Override
    public void animateCamera(CameraUpdate update) {
        real.animateCamera(update);
    }

    @Override
    public void setOnInfoWindowClickListener(final OnInfoWindowClickListener listener) {
        real.setOnInfoWindowClickListener(listener == null ? null : marker -> listener.onInfoWindowClick(markers.get(marker)));
    }

    @Override
    public Marker addMarker(MarkerOptions options) {
        final com.google.android.gms.maps.model.Marker marker = real.addMarker(options);
        Marker extended = () -> {
            markers.remove(marker);
            marker.remove();
        };
        markers.put(marker, extended);
        return extended;
    }
}
