// Stand-in for the Telratix modules library's MvpBlurDialogFragment: a Mosby 3 MVP dialog shown over a blurred screen.
package com.telratix.loopdmodules.util;

import android.os.Bundle;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.telratix.loopdmodules.view.BlurDialogFragment;

public abstract class MvpBlurDialogFragment<V extends MvpView, P extends MvpPresenter<V>>
        extends com.hannesdorfmann.mosby3.mvp.MvpDialogFragment<V, P> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void onStart() {
        super.onStart();
        BlurDialogFragment.blurBehind(this);
    }
}
