/*
 * Bundles an operation id with an optional Parcelable request, so what a loader should run can be
 * put into a Bundle or Intent and rebuilt from it. The parcel holds the id first and the request
 * second.
 */
package com.melvovio.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * What a JSONAsyncLoader is to do: the operation id (the loader id) and its request.
 */
public class AsyncInputOperations implements Parcelable {

    private final int mOperationId;
    @Nullable
    private final Parcelable mRequest;

    public AsyncInputOperations(int operationId, @Nullable Parcelable request) {
        mOperationId = operationId;
        mRequest = request;
    }

    protected AsyncInputOperations(Parcel in) {
        mOperationId = in.readInt();
        // This reads in the same order that writeToParcel writes; the request is rebuilt with this
        // class's class loader, and a null request comes back as null.
        mRequest = in.readParcelable(getClass().getClassLoader());
    }

    public int getmOperationId() {
        return mOperationId;
    }

    @Nullable
    public Parcelable getmRequest() {
        return mRequest;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mOperationId);
        dest.writeParcelable(mRequest, flags);
    }

    public static final Creator<AsyncInputOperations> CREATOR = new Creator<AsyncInputOperations>() {
        @Override
        public AsyncInputOperations createFromParcel(Parcel in) {
            return new AsyncInputOperations(in);
        }

        @Override
        public AsyncInputOperations[] newArray(int size) {
            return new AsyncInputOperations[size];
        }
    };
}
