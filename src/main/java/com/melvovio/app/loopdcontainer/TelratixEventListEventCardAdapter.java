/*
 * Feeds a horizontal RecyclerView with event cards built from a list of TCObject records.
 * onCreateViewHolder inflates the card layout, and the holder looks up its child views once.
 * onBindViewHolder then fills in each card's name, date range, venue name and cover image, and
 * stores the event id on the holder. A card click reads that stored id and starts
 * TelratixSplashActivity with it and the from-event-list flag.
 */
package com.melvovio.app.loopdcontainer;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the horizontal carousel of event cards. Tapping a card opens TelratixSplashActivity for
 * the event bound to that card.
 */
public class TelratixEventListEventCardAdapter extends RecyclerView.Adapter<TelratixEventListEventCardAdapter.EventCardViewHolder> {


    /**
     * The list is kept by reference, not copied, so binding and getItemCount reflect whatever the
     * caller's list holds at that moment.
     */
    List<TCObject> events;
    private Context context;
    /**
     * Holds the local date as an integer of the form yyyyMMdd, fixed when the adapter is
     * constructed; Locale.ENGLISH gives plain digits that parseInt can read.
     */
    int today;

    public TelratixEventListEventCardAdapter(Context context, List<TCObject> eventsFromDb){
        this.events = eventsFromDb;
        this.context = context;

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        today = Integer.parseInt(df.format(c.getTime()));
    }

    @NonNull
    @Override
    public EventCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_telratix_event_card_timeline, parent, false);
        EventCardViewHolder eventCardViewHolder = new EventCardViewHolder(v);
        return eventCardViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final EventCardViewHolder holder, final int position) {
        final TCObject event = events.get(position);
        // Looks up the first venue row whose eventid matches this event, which may be null; the
        // location branch below handles that case. The query runs on every bind.
        TCObject venue = DB.getFirstObject("venues", "eventid", event.get("id"));

        // The id is stored on the holder rather than captured from position, because the click
        // listener reads holder.eventId at click time, so a recycled holder opens the event it
        // currently shows.
        holder.eventId = event.get("id");
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no context or a holder that was never bound, the tap does nothing.
                if (TelratixEventListEventCardAdapter.this.context != null && holder.eventId != null) {
                    Intent intent = new Intent(TelratixEventListEventCardAdapter.this.context, TelratixSplashActivity.class);
                    intent.putExtra(TelratixSplashActivity.FROM_EVENT_LIST, true);
                    intent.putExtra("eventid", holder.eventId);
                    TelratixEventListEventCardAdapter.this.context.startActivity(intent);
                }
            }
        });

        holder.eventName.setText(event.get("name"));
        holder.eventDate.setText(StringUtil.datesToStringGlobalApp(context, event.get("datefrom"), event.get("dateto")));

        // The location row is hidden when there is no venue or the venue has no name. It is set
        // visible again explicitly because a recycled holder may have been hidden by an earlier
        // bind.
        if(venue != null && venue.has("name")) {
            holder.eventLocationWrapper.setVisibility(View.VISIBLE);
            holder.eventLocation.setText(venue.get("name"));
        } else {
            holder.eventLocationWrapper.setVisibility(View.GONE);
        }


        if(event.has("eventcoverphoto")) {
            ImageUtil.showImage(context, holder.eventIconBackground, event.get("eventcoverphoto"));
        } else {
            // Clearing the drawable stops a recycled holder from keeping the previous event's
            // cover; the theme's button background colour fills the space instead.
            holder.eventIconBackground.setImageDrawable(null);
            holder.eventIconBackground.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
        }

        // A fresh alpha animation is loaded for the live indicator on every bind.
        holder.liveIndicator.setAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha));

    }

    @Override
    public int getItemCount() {
        return events.size();
    }



    /**
     * Caches the card's child views so that binding does not search the layout again.
     */
    public static class EventCardViewHolder extends RecyclerView.ViewHolder {

        /**
         * This stays null until onBindViewHolder first assigns it, which the click guard checks
         * for.
         */
        @Nullable
        String eventId;

        CardView cardView;
        TextView eventDate;
        TextView eventName;
        TextView eventLocation;
        ImageView eventIconBackground;
        ImageView liveIndicator;
        LinearLayout eventLocationWrapper;

        public EventCardViewHolder(@NonNull View itemView) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.card_view);
            eventDate = (TextView) itemView.findViewById(R.id.event_date);
            eventName = (TextView) itemView.findViewById(R.id.event_name);
            eventLocation = (TextView) itemView.findViewById(R.id.event_location);

            eventIconBackground = (ImageView) itemView.findViewById(R.id.event_icon_background);
            liveIndicator = (ImageView) itemView.findViewById(R.id.event_live_indicator);

            eventLocationWrapper = (LinearLayout) itemView.findViewById(R.id.event_location_wrapper);
        }
    }





}
