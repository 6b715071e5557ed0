package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;

import com.melvovio.app.BaseFragment;

import java.util.ArrayList;

/**
 * Hands mail, calls, maps, links, contacts and PDFs to other apps (or to the app's web view).
 * Leaving the app this way must not count as going to the background, so each external start
 * first sets the skip-next-logout flag.
 */
public class Actions {

    public static void doMail(Activity activity, String email) {
        start(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (email == null ? "" : email))));
    }

    /**
     * A mail with an HTML body and the given attachments; an empty address leaves the recipient
     * to the user.
     */
    public static void doMail(Fragment fragment, String email, Spanned body, ArrayList<Uri> attachments) {
        Intent intent = new Intent(attachments.isEmpty() ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/html");
        if (!StringUtil.isNullOREmpty(email)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        }
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!attachments.isEmpty()) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        start(fragment.getActivity(), Intent.createChooser(intent, null));
    }

    /**
     * Calls at once when CALL_PHONE is granted. Otherwise the fragment asks for it and, as a
     * BaseFragment, places the call once it is granted.
     */
    public static void doCall(Activity activity, String number, Fragment fragment) {
        String uri = "tel:" + number;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            start(activity, new Intent(Intent.ACTION_CALL, Uri.parse(uri)));
        } else {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).requestedPermissions.add(new BaseFragment.RequestPermissionObject(BaseFragment.RequestPermissionObject.CALL_PHONE, uri));
            }
            SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(activity, true);
            fragment.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, BaseFragment.RequestPermissionObject.CALL_PHONE);
        }
    }

    public static void doNavigate(Activity activity, String address) {
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
    }

    public static void openUrl(Fragment fragment, String url) {
        start(fragment.getActivity(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the url inside the app, in its web view screen.
     */
    public static void openWebview(Fragment fragment, String url) {
        Intent intent = new Intent();
        intent.putExtra("url", url);
        Navigation.open(fragment.getActivity(), intent, Navigation.WEBVIEW, null);
    }

    public static void openPDF(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "application/pdf");
        start(activity, intent);
    }

    /**
     * The contacts app's "new contact" form, filled in.
     */
    public static void addToContacts(Activity activity, String name, String phone, String email, String address) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
        start(activity, intent);
    }

    private static void start(Activity activity, Intent intent) {
        SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(activity, true);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(activity, false);
        }
    }
}
