/*
 * Wraps an operation id and a QuestionRequestObject as the parcelable input of a loader run,
 * leaving storage and parceling to the network base class.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;

/**
 * The loader input of the ask-a-question screens: an operation id with its question request.
 */
public class AsyncInputOperations extends com.melvovio.app.utils.network.AsyncInputOperations {

    public AsyncInputOperations(int operationId, QuestionRequestObject request) {
        super(operationId, request);
    }

    private AsyncInputOperations(Parcel in) {
        super(in);
    }

    /**
     * Parcel creator required by Parcelable; it rebuilds the object through the private Parcel
     * constructor, so the read order is whatever the base class writes.
     */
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
