package com.melvovio.app.modules.voting;

import android.support.annotation.Nullable;

/**
 * Result of a poll request: status "200" (from the server) or "dbsuccess" (stored polls, offline),
 * an error text when refused, and the polls.
 */
public class VotingResponseObject {

    private final String mStatus;
    @Nullable
    private final String mError;
    private final Object mResponse;

    public VotingResponseObject(String status, @Nullable String error, Object response) {
        mStatus = status;
        mError = error;
        mResponse = response;
    }

    public String getmStatus() {
        return mStatus;
    }

    @Nullable
    public String getmError() {
        return mError;
    }

    public Object getmResponse() {
        return mResponse;
    }
}
