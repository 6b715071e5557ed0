package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The unit distances are shown in; its name is what User stores.
 */
public enum DistanceUnit {
    KM(R.string.distance_unit_km), MILES(R.string.distance_unit_miles);

    private final int label;

    DistanceUnit(int label) {
        this.label = label;
    }

    public String getUnit(Context context) {
        return context.getString(label);
    }

    public static ArrayList<DistanceUnit> getAvailableUnits() {
        return new ArrayList<>(Arrays.asList(values()));
    }
}
