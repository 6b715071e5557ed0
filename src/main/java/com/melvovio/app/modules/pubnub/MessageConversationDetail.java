/*
 * Lists the joined participants of one conversation, selected by the "id" argument. Each
 * participant row is resolved to its registrant, shown by name with the company below. Tapping
 * anyone other than the current user opens or creates a one-on-one conversation with them.
 */
package com.melvovio.app.modules.pubnub;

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
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

/**
 * The participants of a group conversation (extra "id"). A tap on someone else opens the
 * one-on-one chat with them.
 */
public class MessageConversationDetail extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.list_with_empty, container, false);
        // Declared final because the click listener reads rows back from it.
        final ArrayAdapter<TCObject> adapter = new ArrayAdapter<TCObject>(inflater.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TCObject registrant = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(StringUtil.concatenate(registrant.get("firstname"), registrant.get("name")));
                ((TextView) row.findViewById(android.R.id.text2)).setText(registrant.get("company"));
                return row;
            }
        };
        // Only participants whose status is 'joined' are listed, in the order the rows come back.
        // Each registrant is fetched with its own query.
        for (TCObject participant : DB.getListFromDb("conversationparticipant", "status = 'joined' AND conversationid", getArguments().getString("id"))) {
            adapter.add(DB.getFirstObject("registrant", "id", participant.get("registrantid")));
        }
        ListView list = (ListView) v.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String registrantId = adapter.getItem(position).get("id");
                // A row without an id, or the current user's own registrant, is ignored.
                if (registrantId != null && !registrantId.equals(UserModule.getUserRegistrantId(getContext()))) {
                    // Uses the BaseFragment loading dialog while the conversation is opened or
                    // created; the last argument is passed as null.
                    PubnubUtil.openOrCreateOneOnOneMessage(getActivity(), registrantId, loading, null);
                }
            }
        });
        return v;
    }
}
