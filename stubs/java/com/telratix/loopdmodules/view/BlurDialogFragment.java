// Stand-in for the Telratix modules library's BlurDialogFragment: a full-screen dialog over a blurred copy of the screen.
package com.telratix.loopdmodules.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.view.Window;

import com.telratix.loopdmodules.util.ViewUtil;

public class BlurDialogFragment extends DialogFragment {
    /** The screen is copied at this scale; stretched back to full size it looks blurred. */
    private static final float BLUR_SCALE = 0.125f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void onStart() {
        super.onStart();
        blurBehind(this);
    }

    /** Makes the fragment's dialog fill the window, with a blurred copy of the activity's screen behind it. */
    public static void blurBehind(DialogFragment fragment) {
        Dialog dialog = fragment.getDialog();
        Activity activity = fragment.getActivity();
        if (dialog == null || activity == null || dialog.getWindow() == null) {
            return;
        }
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new BitmapDrawable(fragment.getResources(),
                ViewUtil.getBitmapFromViewWithCompression(activity.getWindow().getDecorView(), BLUR_SCALE)));
    }
}
