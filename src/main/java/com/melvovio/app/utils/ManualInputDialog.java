/*
 * Shows an alert dialog with a single-line text field and OK and Cancel buttons. OK trims the
 * entry and passes it to the callback only when something is left.
 */
package com.melvovio.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.melvovio.naseba7855.R;

/**
 * Asks for a code by hand, for when scanning does not work. A blank entry is ignored.
 */
public class ManualInputDialog extends AlertDialog {

    public interface ManualInputCallback {
        void manualInputReceived(String manualInput);
    }

    public ManualInputDialog(Context context, final ManualInputCallback callback) {
        super(context);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        input.setHint(R.string.manual_input_hint);
        setTitle(R.string.manual_input_title);
        // Padding of 20 dp left and right and 8 dp on top, converted to pixels for the screen
        // density, with none below.
        setView(input, UI.dpToPx(20), UI.dpToPx(8), UI.dpToPx(20), 0);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimming makes an entry of only spaces count as blank, so it never reaches the
                // callback, and " AB12 " arrives as "AB12".
                String code = input.getText().toString().trim();
                if (!code.isEmpty()) {
                    callback.manualInputReceived(code);
                }
            }
        });
        // A null listener means Cancel only closes the dialog and the callback is not called.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
