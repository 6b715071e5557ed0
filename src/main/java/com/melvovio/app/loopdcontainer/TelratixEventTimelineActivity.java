/*
 * Builds the event timeline screen from the current brand's events. It turns them into one flat
 * list of month header strings interleaved with event records for a ListView. It also collects the
 * events whose date range includes today into a horizontal card carousel. Each event gets its
 * venue name under the key "address" before the list adapter reads it. Tapping a list row or a
 * card opens TelratixSplashActivity for that event, and an update banner, shown when AppUpdateUtil
 * says so, links to the app's store page.
 */
package com.melvovio.app.loopdcontainer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.AppUpdateUtil;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TelratixContainerApp;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import cz.intik.overflowindicator.OverflowPagerIndicator;
import cz.intik.overflowindicator.SimpleSnapHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists the events of the current brand grouped by month and shows the
 * events running today as cards.
 */

public class TelratixEventTimelineActivity extends BaseActivity {

    /**
     * Raw list that mixes String month headers with TCObject events. The click handler and
     * EventListAdapter both index this same list and tell the two kinds apart by type, so list
     * positions line up.
     */
    @NonNull
    private List listItems = new ArrayList();
    /**
     * Event id taken from the Event singleton at creation and passed on to
     * getEventsForCurrentBrand.
     */
    private @Nullable String eventId = null;

    /**
     * Today's date as a yyyyMMdd integer, compared with each event's range to decide whether the
     * event is live.
     */
    private int today;
    private TextView mTextViewUpdate;
    private Button mUpdateAppButton;
    private LinearLayout mLinearUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The id has to be read before clear() resets the singleton, or it would be lost.
        eventId = com.melvovio.app.utils.Event.getInstance().getId();
        com.melvovio.app.utils.Event.getInstance().clear();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.telratix_events);

        UI.setActionBar(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        today = Integer.parseInt(df.format(c.getTime()));



        List<TCObject> liveEvents = new ArrayList<>();

        List<TCObject> events = TelratixContainerApp.getEventsForCurrentBrand(eventId, true);


        for (TCObject event: events) {
            // The header is the full English month name and year. It is added only the first time
            // that month is met, directly before that event, so later events of the same month sit
            // under it only when no other month comes between them.
            String separator = stringToMonth(event.get("datefrom"));

            if (!listItems.contains(separator))
                listItems.add(separator);

            final TCObject venue = DB.getFirstObject("venues", "eventid", event.get("id", ""));

            // Stores the venue name, or null when there is no venue, on the event itself so
            // EventListAdapter can show it without a database query of its own.
            event.vars.put("address", venue != null ? venue.get("name", null) : null);

            listItems.add(event);

            // Example: "yyyy-MM-dd" becomes the integer yyyyMMdd. A missing or empty dateto gives 0,
            // so that event never counts as live. Non-digit text makes parseInt throw.
            int from = Integer.parseInt(event.get("datefrom","0").replace("-", ""));
            String dateto = event.get("dateto", "");
            int to = dateto.isEmpty() ? 0 : Integer.parseInt(dateto.replace("-", ""));
            // Both bounds are inclusive, so an event that starts or ends today counts as live.
            if (from <= today && today <= to) {
                liveEvents.add(event);
            }
        }

        ListView lv = (ListView) findViewById(R.id.listView);
        lv.setAdapter(new EventListAdapter(TelratixEventTimelineActivity.this, listItems));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i maps straight into listItems because the adapter was built on the
                // same list; header rows fall through and do nothing.
                Object o = listItems.get(i);

                if (o instanceof TCObject) {
                    TCObject tco = (TCObject) o;

                    Intent intent = new Intent(TelratixEventTimelineActivity.this, TelratixSplashActivity.class);
                    intent.putExtra(TelratixSplashActivity.FROM_EVENT_LIST, true);
                    intent.putExtra("eventid", tco.get("id"));
                    // The chosen id is also written to the Event singleton before the splash
                    // screen starts.
                    com.melvovio.app.utils.Event.getInstance().setId(TelratixEventTimelineActivity.this, tco.get("id"));
                    startActivity(intent);
                }
            }
        });

        RecyclerView rv = (RecyclerView) findViewById(R.id.eventCardList);
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rv.setLayoutManager(llm);
        TelratixEventListEventCardAdapter adapter = new TelratixEventListEventCardAdapter(this, liveEvents);
        rv.setAdapter(adapter);

        OverflowPagerIndicator overflowPagerIndicator = (OverflowPagerIndicator) findViewById(R.id.view_pager_indicator);
        // The snap helper and page indicator are attached only when there is more than one card to
        // page through. With zero or one live event, the carousel wrapper and the indicator are
        // both hidden.
        if (liveEvents.size() > 1) {
            //adding pager indicator
            overflowPagerIndicator.attachToRecyclerView(rv);
            SimpleSnapHelper snapHelper = new SimpleSnapHelper(overflowPagerIndicator);
            snapHelper.attachToRecyclerView(rv);
        } else {
            findViewById(R.id.recyclerViewWrapper).setVisibility(View.GONE);
            overflowPagerIndicator.setVisibility(View.GONE);
        }

        mTextViewUpdate = (TextView) findViewById(R.id.text_view_update_text);
        UI.setFont(mTextViewUpdate);
        mTextViewUpdate.setTextColor(LO.getLo("textcolor"));
        mTextViewUpdate.setText(Localization.getStringByName(TelratixEventTimelineActivity.this, "update_app_label_update_available_android"));
        mUpdateAppButton = (Button) findViewById(R.id.button_update_text);
        mUpdateAppButton.setText(Localization.getStringByName(TelratixEventTimelineActivity.this, "update_app_action_update"));
        mUpdateAppButton.setTextColor(LO.getLo("textcolorButtons"));
        mUpdateAppButton.setBackgroundColor(LO.getLo("buttonBackgroundColor"));

        mLinearUpdate = (LinearLayout) findViewById(R.id.linear_update_box);

        // Whether the banner is visible is decided once, here at creation.
        if(AppUpdateUtil.showBannerUpdateContainerApp(TelratixEventTimelineActivity.this)) {
            mLinearUpdate.setVisibility(View.VISIBLE);
        } else {
            mLinearUpdate.setVisibility(View.GONE);
        }

        mUpdateAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appPackageName = v.getContext().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });


    }

    /**
     * Produces the month header text, which also serves as the key that keeps headers from
     * repeating.
     */
    private String stringToMonth(String s)
    {
        Date d = stringToDate(s);
        SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
        return format.format(d);
    }

    private String stringToEventDate(String s)
    {
        Date d = stringToDate(s);
        // The pattern "EEE d" gives an abbreviated English weekday followed by the day of month
        // without a leading zero, such as "Tue 7".
        SimpleDateFormat format = new SimpleDateFormat("EEE d", Locale.ENGLISH);
        return format.format(d);
    }

    /**
     * Expects at least eight digits once dashes are removed: characters 0-4 are the year, 4-6 the
     * month and 6-8 the day, and shorter or non-numeric text throws. The Date constructor takes
     * years since 1900 and a zero-based month, hence the offsets, so month 03 becomes index 2.
     */
    private Date stringToDate(String s)
    {
        String s1 = s.replace("-", "");
        int j = Integer.parseInt(s1.substring(0,4));
        int m = Integer.parseInt(s1.substring(4,6));
        int d = Integer.parseInt(s1.substring(6,8));

        return new Date(j-1900,m-1,d);
    }

    /**
     * Renders event rows itself and leaves every other item, the month header strings, to
     * TCListObjectAdapter.
     */
    private class EventListAdapter extends TCListObject.TCListObjectAdapter {

        private LayoutInflater inflater;
        private List list;

        public EventListAdapter(@NonNull Context context, @NonNull List list) {
            super(context, list);
            this.list = list;
            this.inflater = getLayoutInflater();
        }

        @Override
        public @NonNull
        View getView(int position, View convertView, ViewGroup parent) {
            Object o = list.get(position);
            View v;

            // The exact class comparison means only plain TCObject instances get the event cell;
            // anything else, subclasses included, goes to the base adapter.
            if (o.getClass() == TCObject.class) {
                TCObject tco = (TCObject) o;

                v = inflater.inflate(R.layout.cell_telratix_event_cell, parent, false);

                TextView type = (TextView) v.findViewById(android.support.v4.R.id.text);
                TextView location = (TextView) v.findViewById(R.id.location);
                TextView startDate = (TextView) v.findViewById(R.id.event_start_date);
                TextView endDate = (TextView) v.findViewById(R.id.event_end_date);
                ImageView logo = (ImageView) v.findViewById(android.support.v4.R.id.icon);
                TextView initial = (TextView) v.findViewById(R.id.initial);

                type.setText(tco.get("name"));

                // When the event carries no address, the location row is hidden.
                if (tco.has("address"))
                {
                    location.setText(tco.get("address"));
                } else {
                    v.findViewById(R.id.location_wrapper).setVisibility(View.GONE);
                }

                String from = tco.get("datefrom", "");
                String to = tco.get("dateto", "");

                startDate.setText(stringToEventDate(from));

                // A single-day event, or one with no end date, shows only the start date.
                // Otherwise the end date follows a dash placed on its own line.
                if (from.equals(to) || to.isEmpty())
                    endDate.setVisibility(View.GONE);
                else
                    endDate.setText("-\n" + stringToEventDate(to));

                // With a logo, the image replaces the initials badge. Without one, initials taken
                // from the event name are drawn on a rounded background.
                if(tco.has("eventlogo")) {
                    initial.setVisibility(View.GONE);
                    logo.setVisibility(View.VISIBLE);
                    ImageUtil.showImage(getContext(), logo, tco.get("eventlogo"));
                } else {
                    logo.setVisibility(View.GONE);
                    StringUtil.setInitials(v, R.id.initial, tco.get("name"));
                    initial.setBackgroundResource(R.drawable.initial_bg_rounded_rectangle);
                }

            } else {
                v = super.getView(position, convertView, parent);
            }

            return v;
        }
    }
}
