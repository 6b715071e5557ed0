// Stand-in for Google Maps' Marker: one marker on a map, made by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final MarkerOptions options;
    private final Collection<Marker> map;

    /** Adds the marker to the map's markers. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.options = options;
        this.map = map;
        map.add(this);
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void remove() {
        map.remove(this);
    }
}
