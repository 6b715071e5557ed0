/*
 * Shows one message from the local messages table in the attendee detail layout. The title fills
 * the name, sender and creation time fill the sub line, a fixed message icon is set, and the
 * description is added as a cell. After building the view, it sets read to 1 for that message and
 * sends a local ACTION_UPDATE_LAUNCHER broadcast with MODULE_TYPE_ID "65". Every display of a
 * message does both.
 */
package com.melvovio.app.modules.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.ApplicationUtil;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import java.util.Date;

/**
 * One message of the user (argument "id" of table "messages"): title, sender and time, and the
 * text. Showing it marks it read, which updates the inbox's launcher badge.
 */
public class MessageDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.attendee_detail, container, false);
        String id = getArguments().getString("id");
        TCObject message = DB.getFirstObject("messages", "id", id);
        AdHelper.showAds(this, AdHelper.buildPath("65", "detail", id));

        Context c = inflater.getContext();
        // timestampcreated holds seconds and is multiplied by 1000 for Date, e.g. 1000000000
        // becomes 1000000000000 ms. Without it, time is null and only the sender goes to
        // concatenateWithGlue.
        String time = message.has("timestampcreated")
                ? Dateparser.toDateTime(c, new Date(Long.parseLong(message.get("timestampcreated")) * 1000)) : null;
        ((TextView) v.findViewById(R.id.name)).setText(message.get("title", ""));
        ((TextView) v.findViewById(R.id.sub)).setText(StringUtil.concatenateWithGlue(", ", message.get("senderusername"), time));
        ((ImageView) v.findViewById(R.id.image)).setImageResource(R.drawable.icon_activity_message);
        // The text cell is added only when a description exists.
        if (message.has("description")) {
            UI.addCell(v, message.get("description"));
        }

        ContentValues read = new ContentValues();
        read.put("read", "1");
        // This update runs each time the message is opened, even if it was already read.
        DB.update("messages", read, "id = ?", new String[]{id});
        Bundle extra = new Bundle();
        extra.putString("MODULE_TYPE_ID", "65");
        // The action is the package name with ACTION_UPDATE_LAUNCHER appended directly, with no
        // dot between them.
        ApplicationUtil.sendLocalBroadCast(c, c.getPackageName() + "ACTION_UPDATE_LAUNCHER", extra);
        return v;
    }
}
