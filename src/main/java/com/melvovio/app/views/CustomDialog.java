/*
 * A dialog whose setters only store text, colours, input settings and listeners in fields, with -1
 * or null meaning "not set". onCreate, which runs when the dialog is first shown, reads every
 * field and applies it to the views of layout_info_dialog. A setter called after that only stores
 * the value and does not update the views. For each text, a non-empty String takes precedence over
 * its resource id. Button clicks come back through onClick and go to the matching interface
 * listener.
 */
package com.melvovio.app.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.utils.StringUtil;
import com.melvovio.naseba7855.R;

public class CustomDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private EditText inputEditText;
    /**
     * A null or empty string here falls back to the matching resource id. For example, if both
     * setTitle("Hi") and setTitle(R.string.x) are called, "Hi" is shown.
     */
    private String title, message, positiveButtonLabel, negativeButtonLabel, hintMessage, inputMessage;
    /**
     * -1 is the "unset" marker for ids, colours and inputType. A colour int equal to -1, which is
     * opaque white, is therefore treated as unset and is not applied.
     */
    private int titleId = -1, positiveButtonId = -1, negativeButtonId = -1,
            messageId = -1, hintMessageId = -1, inputMessageId = -1,
            positiveButtonTextColor = -1, negativeButtonTextColor = -1,
            positiveButtonBackgroundColor = -1, negativeButtonBackgroundColor = -1,
            backgroundColor = -1, inputType = -1;
    private TextView titleTextView, messageTextView;
    private Button positiveButton, negativeButton;
    /**
     * Fixed at construction. It decides whether onCreate looks up and shows the EditText, and
     * whether getInput reads it.
     */
    private boolean inputDialog;
    private IPositiveButtonClickListener positiveButtonClickListener;
    private INegativeButtonClickListener negativeButtonClickListener;

    public CustomDialog(@NonNull final Context context, final boolean inputDialog) {
        super(context);
        this.context = context;
        this.inputDialog = inputDialog;
    }

    public void setPositiveButton(final int resourceId) {
        positiveButtonId = resourceId;
    }

    public void setNegativeButton(final int resourceId) {
        negativeButtonId = resourceId;
    }

    public void setMessage(final int resourceId) {
        messageId = resourceId;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * Overrides Dialog.setTitle(int) so the id is only stored. It is then shown in the custom
     * title view during onCreate, not applied to the window title.
     */
    @Override
    public void setTitle(final int resourceId) {
        titleId = resourceId;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setPositiveButton(final String positiveButton) {
        this.positiveButtonLabel = positiveButton;
    }

    public void setNegativeButton(final String negativeButton) {
        this.negativeButtonLabel = negativeButton;
    }

    public void setPositiveButtonClickListener(final IPositiveButtonClickListener positiveButtonClickListener) {
        this.positiveButtonClickListener = positiveButtonClickListener;
    }

    public void setNegativeButtonClickListener(final INegativeButtonClickListener negativeButtonClickListener) {
        this.negativeButtonClickListener = negativeButtonClickListener;
    }

    public void setHintMessageId(final int hintMessageId) {
        this.hintMessageId = hintMessageId;
    }

    public void setHintMessage(final String hintMessage) {
        this.hintMessage = hintMessage;
    }

    public void setInputType(final int inputType) {
        this.inputType = inputType;
    }

    public void setInputMessageId(final int inputMessageId) {
        this.inputMessageId = inputMessageId;
    }

    public void setInputMessage(final String inputMessage) {
        this.inputMessage = inputMessage;
    }

    /**
     * Returns null until onCreate has looked the button up.
     */
    public Button getPositiveButton() {
        return positiveButton;
    }

    public Button getNegativeButton() {
        return negativeButton;
    }

    public void setBackgroundColor(final int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void onClick(@NonNull final View v) {
        // Only reached for buttons whose listener was non-null in onCreate, so the call on the
        // listener needs no null check here.
        switch (v.getId()) {
            case R.id.bt_negative:
                negativeButtonClickListener.onNegativeButtonClick(v);
                break;
            case R.id.bt_positive:
                positiveButtonClickListener.onPositiveButtonClick(v);
                break;
        }
    }

    public void setPositiveButtonTextColor(final int positiveButtonTextColor) {
        this.positiveButtonTextColor = positiveButtonTextColor;
    }

    public void setNegativeButtonTextColor(final int negativeButtonTextColor) {
        this.negativeButtonTextColor = negativeButtonTextColor;
    }

    public void setPositiveButtonBackgroundColor(final int positiveButtonBackgroundColor) {
        this.positiveButtonBackgroundColor = positiveButtonBackgroundColor;
    }

    public void setNegativeButtonBackgroundColor(final int negativeButtonBackgroundColor) {
        this.negativeButtonBackgroundColor = negativeButtonBackgroundColor;
    }

    @NonNull
    public String getInput() {
        // Non-input dialogs return "" without touching inputEditText, which is assigned only for
        // input dialogs inside onCreate.
        return inputDialog ? inputEditText.getText().toString() : "";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every id looked up here and below, or findViewById returns null
        // and the calls that follow throw.
        setContentView(R.layout.layout_info_dialog);
        titleTextView = (TextView) findViewById(R.id.tv_title);
        messageTextView = (TextView) findViewById(R.id.tv_message);
        positiveButton = (Button) findViewById(R.id.bt_positive);
        negativeButton = (Button) findViewById(R.id.bt_negative);
        // Set the background color
        if (backgroundColor != -1) {
            findViewById(R.id.parent).setBackgroundColor(backgroundColor);
        }
        // Update the title
        if (!StringUtil.isNullOREmpty(title)) {
            titleTextView.setText(title);
            titleTextView.setVisibility(View.VISIBLE);
        } else if (-1 != titleId) {
            titleTextView.setText(titleId);
            titleTextView.setVisibility(View.VISIBLE);
        }
        // Update the message
        if (!StringUtil.isNullOREmpty(message)) {
            messageTextView.setText(message);
            messageTextView.setVisibility(View.VISIBLE);
        } else if (-1 != messageId) {
            messageTextView.setText(messageId);
            messageTextView.setVisibility(View.VISIBLE);
        }
        // Update the input details
        if (inputDialog) {
            inputEditText = (EditText) findViewById(R.id.et_input);
            inputEditText.setVisibility(View.VISIBLE);
            if (!StringUtil.isNullOREmpty(hintMessage)) {
                inputEditText.setHint(hintMessage);
            } else if (-1 != hintMessageId) {
                inputEditText.setHint(hintMessageId);
            }
            // The input type is applied before any preset text is filled in.
            if (-1 != inputType) {
                inputEditText.setInputType(inputType);
            }
            if (!StringUtil.isNullOREmpty(inputMessage)) {
                inputEditText.setText(inputMessage);
            } else if (-1 != inputMessageId) {
                inputEditText.setText(inputMessageId);
            }
        }
        // Update the positive button
        if (!StringUtil.isNullOREmpty(positiveButtonLabel)) {
            positiveButton.setText(positiveButtonLabel);
            positiveButton.setVisibility(View.VISIBLE);
        } else if (-1 != positiveButtonId) {
            positiveButton.setText(positiveButtonId);
            positiveButton.setVisibility(View.VISIBLE);
        }
        if (-1 != positiveButtonTextColor) {
            positiveButton.setTextColor(positiveButtonTextColor);
        }
        if (-1 != positiveButtonBackgroundColor) {
            positiveButton.setBackgroundColor(positiveButtonBackgroundColor);
        }
        // This class is registered as the click handler only when a listener exists. With no
        // listener, a button click does nothing here.
        if (null != positiveButtonClickListener) {
            positiveButton.setOnClickListener(this);
        }
        // Update the negative button
        if (!StringUtil.isNullOREmpty(negativeButtonLabel)) {
            negativeButton.setText(negativeButtonLabel);
            negativeButton.setVisibility(View.VISIBLE);
        } else if (-1 != negativeButtonId) {
            negativeButton.setText(negativeButtonId);
            negativeButton.setVisibility(View.VISIBLE);
        }
        if (-1 != negativeButtonTextColor) {
            negativeButton.setTextColor(negativeButtonTextColor);
        }
        if (-1 != negativeButtonBackgroundColor) {
            negativeButton.setBackgroundColor(negativeButtonBackgroundColor);
        }
        if (null != negativeButtonClickListener) {
            negativeButton.setOnClickListener(this);
        }
    }

    /**
     * Receives the clicked positive button as the view.
     */
    public interface IPositiveButtonClickListener {
        void onPositiveButtonClick(final View view);
    }

    /**
     * Receives the clicked negative button as the view.
     */
    public interface INegativeButtonClickListener {
        void onNegativeButtonClick(final View view);
    }
}
