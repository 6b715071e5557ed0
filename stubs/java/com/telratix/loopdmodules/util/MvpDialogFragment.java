// Stand-in for the Telratix modules library's MvpDialogFragment: the library's MVP dialog base is Mosby 3's.
package com.telratix.loopdmodules.util;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.hannesdorfmann.mosby3.mvp.MvpView;

public abstract class MvpDialogFragment<V extends MvpView, P extends MvpPresenter<V>>
        extends com.hannesdorfmann.mosby3.mvp.MvpDialogFragment<V, P> {
}
