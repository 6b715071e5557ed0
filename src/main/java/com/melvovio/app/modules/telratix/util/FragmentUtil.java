package com.melvovio.app.modules.telratix.util;

import android.app.ProgressDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

/**
 * Dialogs of one fragment: dialog fragments shown beside it (in its fragment manager, so they outlive it), and
 * its loading dialog.
 */
public class FragmentUtil {

    private final Fragment fragment;
    private ProgressDialog loadingDialog;

    public FragmentUtil(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Shows the dialog under the tag, in place of one already shown under it. Nothing happens once the fragment
     * has left its activity.
     */
    public void showDialogFragment(DialogFragment dialog, String tag) {
        FragmentManager manager = fragment.getFragmentManager();
        if (manager == null) {
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment previous = manager.findFragmentByTag(tag);
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.add(dialog, tag).commitAllowingStateLoss();
    }

    public void showLoadingDialog() {
        if (fragment.getActivity() == null) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(fragment.getActivity());
            loadingDialog.setMessage(Localization.getStringByName(fragment.getActivity(), "general_alert_message_loading", R.string.loading));
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public boolean isLoadingDialogShowing() {
        return loadingDialog != null && loadingDialog.isShowing();
    }
}
