// Stand-in for android-maps-extensions' ClusteringSettings: how markers close together are grouped.
package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.model.MarkerOptions;

public class ClusteringSettings {

    public interface IconDataProvider {
        MarkerOptions getIconData(int markersCount);
    }

    double clusterSize = 180;
    boolean addMarkersDynamically;
    IconDataProvider iconDataProvider;

    public ClusteringSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }

    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        this.addMarkersDynamically = addMarkersDynamically;
        return this;
    }

    public ClusteringSettings iconDataProvider(IconDataProvider iconDataProvider) {
        this.iconDataProvider = iconDataProvider;
        return this;
    }
}
