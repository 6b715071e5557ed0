/*
 * Shows a dialog for the stored message whose id comes from the "id" intent extra, with its
 * description as the body. The positive button opens the detail screen in BaseActivity for that
 * message. The negative button and cancelling just close the activity. Every outcome finishes this
 * activity.
 */
package com.melvovio.app.receiver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

public class NewMessageActivity extends TCActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final String id = getIntent().getStringExtra("id");
        // The first messages row whose id matches the extra supplies the description shown and the
        // id passed on to the detail screen.
        final TCObject message = DB.getFirstObject("messages", "id", id);

        new AlertDialog.Builder(this)
                .setTitle(R.string.New_message)
                .setMessage(message.get("description"))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.View, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // BaseActivity is told which screen to show through the clazz extra, along
                        // with the message id and a detail title.
                        Intent actIntent = new Intent(NewMessageActivity.this, BaseActivity.class);
                        actIntent.putExtra("clazz", Navigation.NOTI_DETAIL);
                        actIntent.putExtra("id", message.get("id"));
                        actIntent.putExtra("title", getString(R.string.detail));
                        startActivityForResult(actIntent, 0);
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Cancelling the dialog also finishes the activity, so the activity does not remain
            // open after its dialog is gone.
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        })
                .show();
    }
}
