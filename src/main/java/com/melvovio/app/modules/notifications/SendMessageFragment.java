/*
 * Composes a text message to one attendee whose name comes from the local "attendees" table. The
 * Send menu item trims the text and posts it to "message/add" with the event id, the attendee id
 * and the message. A successful JSON answer closes the screen.
 */
package com.melvovio.app.modules.notifications;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import org.json.JSONObject;

/**
 * A message of the user to one attendee (argument "attendeeid"), which the server puts in the
 * inbox of that attendee. An empty message is not sent; a sent one closes the screen.
 */
public class SendMessageFragment extends BaseFragment {

    /**
     * Id of the menu item, so onOptionsItemSelected can tell Send from items that other code adds.
     */
    private static final int SEND = 1;

    private EditText text;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.form_textinput_multi, container, false);
        // The attendee is looked up by the "attendeeid" argument. A missing first name or name
        // becomes "", so the label may have a stray space.
        TCObject attendee = DB.getFirstObject("attendees", "id", getArguments().getString("attendeeid"));
        ((TextView) v.findViewById(R.id.label)).setText(attendee.get("firstname", "") + " " + attendee.get("name", ""));
        text = (EditText) v.findViewById(R.id.edittext);
        Localization.setHint(text, "inbox_placeholder_message", R.string.type_message);
        // Without this call onCreateOptionsMenu is not invoked and the Send item never appears.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // The localized "inbox_action_send" label falls back to R.string.chat_send. The item is
        // always shown in the action bar.
        menu.add(Menu.NONE, SEND, Menu.NONE, Localization.getStringByName(getActivity(), "inbox_action_send", R.string.chat_send))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() != SEND) {
            return super.onOptionsItemSelected(item);
        }
        // Trimming makes whitespace-only input count as empty. In that case the hint text is shown
        // as a toast and nothing is sent.
        String message = text.getText().toString().trim();
        if (message.isEmpty()) {
            Toast.makeText(getActivity(), text.getHint(), Toast.LENGTH_SHORT).show();
            return true;
        }
        // Uses the BaseFragment loading dialog as progress. Only receivedJsonObject is overridden,
        // so the screen closes there and stays open on any other outcome.
        new RequestBuilder(getActivity(), "message/add")
                .addParameter("eventid", Event.getInstance().getId())
                .addParameter("attendeeid", getArguments().getString("attendeeid"))
                .addParameter("message", message)
                .setProgessDialog(loading)
                .setCallback(new RequestBuilder.RequestCallback() {
                    @Override
                    protected void receivedJsonObject(JSONObject data) {
                        Navigation.finish(SendMessageFragment.this);
                    }
                })
                .execute();
        // The Send tap is consumed whether or not a request was made.
        return true;
    }
}
