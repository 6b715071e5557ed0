// Stand-in for the Telratix modules library's DynamicMapFragment: a map fragment that hands its map to one callback.
package com.telratix.loopdmodules.view;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

public class DynamicMapFragment extends SupportMapFragment {

    public interface MapCallback {
        void onMapReady(GoogleMap map);
    }

    private MapCallback mapCallback;

    public void setMapCallback(MapCallback mapCallback) {
        this.mapCallback = mapCallback;
    }

    /** The callback gets the map of each view the fragment makes. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mapCallback != null) {
            getMapAsync(mapCallback::onMapReady);
        }
    }
}
