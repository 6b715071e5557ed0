package com.melvovio.app.modules.telratix.base.view;

import com.hannesdorfmann.mosby3.mvp.MvpView;

/**
 * A screen that shows a loading dialog while it waits for the server. Declared in Java so that presenters may read
 * isLoadingViewShowing() as a property too.
 */
public interface LoadingView extends MvpView {

    void showLoadingView();

    void dismissLoadingView();

    boolean isLoadingViewShowing();
}
