/*
 * Lists the conversations of the current event from the local "conversation" table, latest message
 * first, each with a count of its unread messages. show reloads from the database, recounts the
 * unread messages per conversation and refills the adapter. It runs on every resume and whenever
 * onMessageReceived fires. A tap opens the conversation under its name.
 */
package com.melvovio.app.modules.pubnub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import java.util.List;

/**
 * The messaging module (101): the conversations of the event, latest message first, with their
 * unread count. A tap opens the conversation; incoming messages refresh the list.
 */
public class ChannelsFragment extends BaseFragment {

    /**
     * Null until onCreateView, which is why the receiver checks it before calling show.
     */
    private ArrayAdapter<TCObject> adapter;

    {
        // Assigned in an instance initializer, so the inherited field is set when the fragment is
        // constructed, before any lifecycle method runs.
        onMessageReceived = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (adapter != null) {
                    show();
                }
            }
        };
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.list_with_empty, container, false);
        ((TextView) v.findViewById(R.id.noitems)).setText(R.string.no_conversations);
        adapter = new ArrayAdapter<TCObject>(inflater.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TCObject conversation = getItem(position);
                String name = StringUtil.getConversationName(conversation);
                // The count is filled in by show. For example, "0" shows the name alone, and "3"
                // shows "Name (3)".
                String unread = conversation.get("unreadcount", "0");
                ((TextView) row.findViewById(android.R.id.text1)).setText(unread.equals("0") ? name : name + " (" + unread + ")");
                ((TextView) row.findViewById(android.R.id.text2)).setText(conversation.get("lastmessage"));
                return row;
            }
        };
        ListView list = (ListView) v.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setEmptyView(v.findViewById(R.id.noitems));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TCObject conversation = adapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("id", conversation.get("id"));
                // The conversation's display name becomes the title of the opened screen.
                Navigation.open(getActivity(), intent, Navigation.MESSAGING_CONVERSATION, StringUtil.getConversationName(conversation));
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so reads made inside a conversation lower the counts on return.
        show();
    }

    private void show() {
        // The last message date is compared as a number, latest first.
        List<TCObject> conversations = DB.getListFromDb("conversation", "eventid", Event.getInstance().getId(), "lastmessagedate + 0 DESC");
        // The stored count changes only with new messages, so the messages read since are counted here
        for (TCObject conversation : conversations) {
            conversation.put("unreadcount", String.valueOf(DB.getSize("conversationmessage", "read = '0' AND conversationid", conversation.get("id"))));
        }
        // The adapter is cleared before refilling, because show runs repeatedly.
        adapter.clear();
        adapter.addAll(conversations);
    }
}
