package com.melvovio.app.modules.webview;

/**
 * A form that is not native: the form's web page (the "url" argument) in the web view.
 */
public class FormFragmentOld extends WebViewFragment {
}
