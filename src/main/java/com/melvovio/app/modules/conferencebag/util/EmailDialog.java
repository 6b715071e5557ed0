/*
 * Collects an email address in a dialog whose buttons share one click handler. On a valid address
 * it saves the address to shared preferences, logs it to analytics, starts a notes sync and calls
 * the listener's onFinish. Before saving, it reads the stored address so that the previous value
 * can be passed to Internet.updateFavorites. Cancel closes the dialog and, when a cancel message
 * key is given, asks for confirmation; answering "no" shows the dialog again.
 */
package com.melvovio.app.modules.conferencebag.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.modules.notes.NotesSync;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.images.Utils;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;
import com.melvovio.tcanalytics.TCAnalytics;

/**
 * Asks for an email address, stores it under "email" in the preferences file "melvovio" + App.id,
 * and reports a successful save to the listener.
 */
public class EmailDialog extends Dialog implements View.OnClickListener {

    /**
     * Optional callback; onClick checks it for null and calls it only after a valid address has
     * been saved and the dialog dismissed.
     */
    private EmailDialogListener listener;
    private EditText email;
    private TextView title;
    /**
     * Localization key for the cancel confirmation message; a null or empty key makes cancel just
     * close the dialog with no alert.
     */
    private String cancelKey;
    /**
     * Used to size the dialog in onCreate, where it is cast to Activity, so callers must pass an
     * Activity or onCreate throws ClassCastException.
     */
    private Context context;
    @Nullable
    private String oldEmail;
    private SharedPreferences pref;


    public EmailDialog(@NonNull Context context, EmailDialogListener listener, String cancelKey) {
        super(context, R.style.transparentDialogTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        this.listener = listener;
        this.cancelKey = cancelKey;
        // Same preferences file that the static getEmail reads, so both always see the same
        // "email" entry.
        pref = getContext().getSharedPreferences("melvovio" + App.id, Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = getLayoutInflater().inflate(R.layout.confbag_dialog, null);
        title = (TextView) v.findViewById(android.support.v4.R.id.title);
        email = (EditText) v.findViewById(R.id.email);

        Localization.setText(v, android.support.v4.R.id.title, "general_dialog_title_enter_email", R.string.conf_des);
        Localization.setHint(v, R.id.email, "general_label_email", R.string.your_email);

        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // Pre-fills the field so a user changing an existing address starts from it.
        oldEmail = getEmail(getContext());
        if (oldEmail != null) {
            email.setText(oldEmail);
        }

        v.setBackgroundColor(LO.getLo("launcherBackgroundColor"));

        // The title text is localized above but then hidden, so only the hint and buttons show.
        title.setVisibility(View.GONE);
        int buttonBackgroundColor = LO.getLo("buttonBackgroundColor");
        int buttonTextColor = LO.getLo("textcolorButtons");
        Button ok = ((Button) v.findViewById(R.id.ok));
        ok.setBackgroundColor(buttonBackgroundColor);
        ok.setTextColor(buttonTextColor);
        ok.setOnClickListener(EmailDialog.this);
        Button cancel = ((Button) v.findViewById(R.id.cancel));
        cancel.setBackgroundColor(buttonBackgroundColor);
        cancel.setTextColor(buttonTextColor);
        cancel.setOnClickListener(EmailDialog.this);
        // Integer division runs before the multiply: a 1080 px phone gives 1080 / 5 = 216, times 4
        // = 864 px; a 1600 px tablet gives 320 times 3 = 960 px.
        int screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 5 * (App.tablet ? 3 : 4);
        setContentView(v, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onClick(@NonNull View v) {
        Log.v("FRD_DIALOG", "onClick");
        // Editor is created on every click but only written on a valid OK.
        SharedPreferences.Editor edit = pref.edit();
        if (v.getId() == R.id.ok) {
            if (Utils.isValidEmail(email.getText().toString())) {
                // commit writes synchronously, so getEmail called from the listener's onFinish
                // already sees the new address.
                edit.putString("email", email.getText().toString()).commit();
                TCAnalytics.log(context, "email", email.getText().toString(), Event.getInstance().getId());
                dismiss();
                NotesSync.sync(context);
                // Favorites are moved from the old address only when one existed; a first-time
                // entry skips this call.
                if (oldEmail != null && !oldEmail.equals("")) {
                    Internet.updateFavorites(oldEmail, context.getApplicationContext());
                }
                if (listener != null) {
                    listener.onFinish();
                }
            } else {
                // On an invalid address the dialog stays open so the user can correct it.
                Toast.makeText(context, context.getString(R.string.invalidemail), Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.cancel) {
            // The dialog is closed before the confirmation appears; a "no" answer re-shows this
            // same instance, keeping the typed text.
            dismiss();
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                        // "Yes" confirms the cancel, so nothing more is needed beyond the dismiss
                        // above.
                        case DialogInterface.BUTTON_POSITIVE:
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            show();
                            break;
                    }
                }
            };
            if (!StringUtil.isNullOREmpty(cancelKey)) {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());
                alertbox.setMessage(Localization.getStringByName(getContext(), cancelKey));
                alertbox.setPositiveButton(Localization.getStringByName(context, "general_alert_button_yes"), dialogClickListener);
                alertbox.setNegativeButton(Localization.getStringByName(context, "general_alert_button_no"), dialogClickListener);
                alertbox.show();
            }
        }
    }

    @Nullable
    public static String getEmail(Context context) {
        // The default "" means a caller gets an empty string, not null, when no address was ever
        // saved.
        return context.getSharedPreferences("melvovio" + App.id, Context.MODE_PRIVATE).getString("email", "");
    }

    public interface EmailDialogListener {
        void onFinish();
    }

}
