package com.melvovio.app.modules.webview;

import android.support.annotation.Nullable;

import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

/**
 * The web module of a launcher row ("launcherid" argument): shows the row's address with the
 * parameters LauncherUtil.handleUrl adds for pages shown inside the app.
 */
public class UrlViewFragment extends WebViewFragment {

    @Nullable
    @Override
    protected String getUrl() {
        TCObject launcher = DB.getFirstObject("launchers", "id", getArguments().getString("launcherid"));
        return LauncherUtil.handleUrl(getActivity(), launcher, true);
    }
}
