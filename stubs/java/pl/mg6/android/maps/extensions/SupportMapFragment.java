// Stand-in for android-maps-extensions' SupportMapFragment (pl.mg6 package, with the async getter the app uses).
package pl.mg6.android.maps.extensions;

import pl.mg6.android.maps.extensions.impl.DelegatingGoogleMap;

public class SupportMapFragment extends com.google.android.gms.maps.SupportMapFragment {

    public interface OnExtendedMapReadyCallback {
        void onMapReady(DelegatingGoogleMap map);
    }

    public void getExtendedMapAsync(final OnExtendedMapReadyCallback callback) {
        getMapAsync(map -> callback.onMapReady(new DelegatingGoogleMap(map)));
    }
}
