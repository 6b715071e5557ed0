package com.melvovio.app.utils.network;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Runs one operation of a controller (server request or local query) off the main thread and
 * delivers its result to the loader callbacks.
 */
public class JSONAsyncLoader extends AsyncTaskLoader<Object> {

    /**
     * A controller that carries out operations; the result is what onLoadFinished receives.
     */
    public interface Operation {
        @Nullable
        Object perform(@Nullable AsyncInputOperations input);
    }

    private final Operation mOperation;
    @Nullable
    private final AsyncInputOperations mInput;

    public JSONAsyncLoader(Context context, Operation operation, @Nullable AsyncInputOperations input) {
        super(context);
        mOperation = operation;
        mInput = input;
    }

    @Nullable
    @Override
    public Object loadInBackground() {
        return mOperation.perform(mInput);
    }
}
