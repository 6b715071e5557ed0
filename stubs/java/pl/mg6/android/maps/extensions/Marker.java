// Stand-in for android-maps-extensions' Marker (pl.mg6 package): a marker on an extended map.
package pl.mg6.android.maps.extensions;

public interface Marker {
    void remove();
}
