// Stand-in for the Telratix modules library's RealmHandlerModule: the Dagger module that gives the app's Realm.
package com.telratix.loopdmodules.realm;

import android.content.Context;

import dagger.Module;
import dagger.Provides;
import io.realm.Realm;

@Module
public class RealmHandlerModule {
    private final Context context;

    public RealmHandlerModule(Context context) {
        this.context = context;
    }

    @Provides
    Realm provideRealm() {
        Realm.init(context);
        return Realm.getDefaultInstance();
    }
}
