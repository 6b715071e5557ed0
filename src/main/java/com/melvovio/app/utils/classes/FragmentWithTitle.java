package com.melvovio.app.utils.classes;

import com.melvovio.app.BaseFragment;

/**
 * A tab of a tabbed screen: its fragment and the title shown on the tab.
 */
public class FragmentWithTitle {
    public BaseFragment fr;
    public String title;

    public FragmentWithTitle(BaseFragment fr, String title) {
        this.fr = fr;
        this.title = title;
    }
}
