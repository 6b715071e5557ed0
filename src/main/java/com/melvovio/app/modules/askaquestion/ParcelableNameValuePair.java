/*
 * Immutable name-value pair that satisfies the HTTP client's NameValuePair and can be written to a
 * Parcel, so request parameters survive being put in a Bundle.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.NameValuePair;

/**
 * A request parameter that can travel in the loader's argument bundle.
 */
public class ParcelableNameValuePair implements NameValuePair, Parcelable {

    private final String name;
    private final String value;

    public ParcelableNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name is written before the value, and createFromParcel reads them back in that same
        // order, so the two must change together.
        dest.writeString(name);
        dest.writeString(value);
    }

    public static final Creator<ParcelableNameValuePair> CREATOR = new Creator<ParcelableNameValuePair>() {
        @Override
        public ParcelableNameValuePair createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString yields the name and
            // the second the value.
            return new ParcelableNameValuePair(in.readString(), in.readString());
        }

        @Override
        public ParcelableNameValuePair[] newArray(int size) {
            return new ParcelableNameValuePair[size];
        }
    };
}
