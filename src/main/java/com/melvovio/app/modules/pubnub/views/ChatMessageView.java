package com.melvovio.app.modules.pubnub.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.modules.pubnub.PubnubUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PathHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.naseba7855.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of a conversation (the root of the cell_chat_* layouts): text, time, picture, sender
 * name of group messages and the card of a linked item. Views a layout lacks are skipped.
 */
public class ChatMessageView extends RelativeLayout {

    public ChatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // An empty text hides its view, e.g. a picture sent without caption
    public void setText(@Nullable String text) {
        show(R.id.text, text);
    }

    /**
     * The timestamp is in seconds, as messages are sent. Today's messages show the time only.
     */
    public void setTime(@Nullable String timestamp) {
        String time = null;
        if (!StringUtil.isNullOREmpty(timestamp)) {
            Date date = new Date((long) (Double.parseDouble(timestamp) * 1000));
            String pattern = DateUtils.isToday(date.getTime()) ? "HH:mm" : "dd/MM/yyyy HH:mm";
            time = new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
        }
        show(R.id.timestamp, time);
    }

    public void setSender(@Nullable String name) {
        show(R.id.name, name);
    }

    /**
     * Organiser pictures fill the row width and keep their whole area; others are cropped into
     * the bubble.
     */
    public void setImage(@Nullable String url, boolean fullScreen) {
        ImageView image = (ImageView) findViewById(R.id.image);
        if (image == null) {
            return;
        }
        if (StringUtil.isNullOREmpty(url)) {
            image.setVisibility(View.GONE);
            return;
        }
        image.setVisibility(View.VISIBLE);
        image.setScaleType(fullScreen ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        new FastImageLoader(getContext()).DisplayImage(url, image);
    }

    /**
     * Shows the linked item (title, subtitle, picture or initials, type icon); a tap opens it.
     */
    public void setLinked(final FragmentActivity activity, String messageBody, final String messagePayload, boolean self) {
        if (StringUtil.isNullOREmpty(messagePayload)) {
            return;
        }
        PubnubUtil.LinkedMessageObject linked = new PubnubUtil.LinkedMessageObject(activity, messageBody, messagePayload);
        show(R.id.text, linked.title);
        show(R.id.sub1, linked.subtitle);
        if (self) {
            ((TextView) findViewById(R.id.text)).setTextColor(LO.getLo("navigationColor"));
            ((TextView) findViewById(R.id.sub1)).setTextColor(LO.getLo("navigationColor"));
        }

        ImageView icon = (ImageView) findViewById(R.id.icon);
        if (linked.iconId != 0) {
            icon.setImageResource(linked.iconId);
        }
        icon.setVisibility(linked.iconId != 0 ? View.VISIBLE : View.GONE);

        ImageView image = (ImageView) findViewById(R.id.image);
        if (!StringUtil.isNullOREmpty(linked.imageurl)) {
            image.setVisibility(View.VISIBLE);
            new FastImageLoader(getContext()).DisplayImage(linked.imageurl, image);
            show(R.id.initial, null);
        } else {
            image.setVisibility(View.GONE);
            show(R.id.initial, linked.initials);
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigation.NavigationObject navObj = PathHelper.getNavigationObject(activity, messagePayload);
                if (navObj != null) {
                    Navigation.open(activity, navObj.intent, navObj.clazz, navObj.title);
                }
            }
        });
    }

    private void show(int id, @Nullable String text) {
        TextView tv = (TextView) findViewById(id);
        if (tv != null) {
            tv.setText(text);
            tv.setVisibility(StringUtil.isNullOREmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
