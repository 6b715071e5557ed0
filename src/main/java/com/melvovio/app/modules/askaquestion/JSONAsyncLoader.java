package com.melvovio.app.modules.askaquestion;

import android.support.v4.app.FragmentActivity;

/**
 * Runs a QuestionController operation for the ask-a-question screens.
 */
public class JSONAsyncLoader<T> extends com.melvovio.app.utils.network.JSONAsyncLoader {

    public JSONAsyncLoader(FragmentActivity activity, QuestionController controller, AsyncInputOperations input) {
        super(activity, controller, input);
    }
}
