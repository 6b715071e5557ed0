// Stand-in for the Telratix modules library's RxPermissionsModule: the Dagger module that gives RxPermissions for an activity.
package com.telratix.loopdmodules.util;

import android.support.v4.app.FragmentActivity;

import com.tbruyelle.rxpermissions.RxPermissions;

import dagger.Module;
import dagger.Provides;

@Module
public class RxPermissionsModule {
    private final FragmentActivity activity;

    public RxPermissionsModule(FragmentActivity activity) {
        this.activity = activity;
    }

    @Provides
    RxPermissions provideRxPermissions() {
        return new RxPermissions(activity);
    }
}
