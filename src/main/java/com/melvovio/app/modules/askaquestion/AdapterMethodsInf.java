package com.melvovio.app.modules.askaquestion;

import com.melvovio.app.utils.TCObject;

import java.util.List;

/**
 * What the question list screen asks of its adapter.
 */
public interface AdapterMethodsInf {
    /**
     * Shows the list; pageArrived tells that a requested page came in, so the next one may be asked.
     */
    void resetList(List<TCObject> questions, boolean pageArrived);
}
