/*
 * Hosts one WebView for a page address and keeps web navigation inside it. onCreateView builds the
 * view once and reuses it afterwards, setting retained. onActivityCreated shows the ads and loads
 * getUrl only on the first build, so a reused view keeps its page. Subclasses change the address
 * by overriding getUrl, and onBackPressed lets the WebView's history take back presses before the
 * default handling.
 */
package com.melvovio.app.modules.webview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AdHelper;

/**
 * Shows the web page of the "url" argument. Links to other web pages open in the same view, other
 * links (mailto:, tel:, market:...) go to the app that handles them; back steps back through the
 * visited pages first.
 */
public class WebViewFragment extends BaseFragment {
    /**
     * Protected so subclasses can reach it; null until the first onCreateView.
     */
    protected WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (v == null) {
            webView = new WebView(getActivity());
            // DOM storage is turned on alongside JavaScript for pages that use web storage.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load http and https addresses itself.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        return false;
                    }
                    try {
                        // Other schemes go to whichever activity handles them. If none exists, the
                        // exception is only logged, and returning true still keeps the WebView
                        // from loading the link.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            v = webView;
        } else {
            // A view can have only one parent, so the reused view is detached before it is
            // returned.
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
            retained = true;
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!retained) {
            AdHelper.showAds(this, getArguments().getString("adpath"));
            webView.loadUrl(getUrl());
        }
    }

    /**
     * The address to show.
     */
    @Nullable
    protected String getUrl() {
        // Subclasses override this method to supply the address another way.
        return getArguments().getString("url");
    }

    @Override
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onBackPressed();
    }
}
