/*
 * Carries one ask-a-question request through a loader's argument Bundle: either POST parameters
 * with a credentials flag, or a local query, which QuestionController checks first. Only the
 * parameters, the flag and the query are parceled, so a response set before parceling is not
 * carried across.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Either a server request (its parameters, and whether the user's credentials are added) or a
 * local SQL query. QuestionController puts the answer of a question list request into mResponse.
 */
public class QuestionRequestObject implements Parcelable {

    private List<ParcelableNameValuePair> mPostParams;
    private boolean mAddUserCredentials;
    @Nullable
    private String mQuery;
    @Nullable
    private Object mResponse;

    public QuestionRequestObject(List<ParcelableNameValuePair> postParams, boolean addUserCredentials) {
        mPostParams = postParams;
        mAddUserCredentials = addUserCredentials;
    }

    public QuestionRequestObject(String query) {
        // A query request still gets an empty parameter list, so the parameter list is not null.
        mPostParams = new ArrayList<>();
        mQuery = query;
    }

    public List<ParcelableNameValuePair> getmPostParams() {
        return mPostParams;
    }

    public boolean ismAddUserCredentials() {
        return mAddUserCredentials;
    }

    @Nullable
    public String getmQuery() {
        return mQuery;
    }

    @Nullable
    public Object getmResponse() {
        return mResponse;
    }

    public void setmResponse(Object response) {
        mResponse = response;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is parameters, then the flag as 1 or 0, then the query; createFromParcel
        // reads them in the same order.
        dest.writeTypedList(mPostParams);
        dest.writeInt(mAddUserCredentials ? 1 : 0);
        dest.writeString(mQuery);
    }

    public static final Creator<QuestionRequestObject> CREATOR = new Creator<QuestionRequestObject>() {
        @Override
        public QuestionRequestObject createFromParcel(Parcel in) {
            // The two-argument constructor builds the object with the parameter list; the flag and
            // the query are then set directly, since no constructor takes all three.
            QuestionRequestObject request = new QuestionRequestObject(in.createTypedArrayList(ParcelableNameValuePair.CREATOR), false);
            request.mAddUserCredentials = in.readInt() == 1;
            request.mQuery = in.readString();
            return request;
        }

        @Override
        public QuestionRequestObject[] newArray(int size) {
            return new QuestionRequestObject[size];
        }
    };
}
