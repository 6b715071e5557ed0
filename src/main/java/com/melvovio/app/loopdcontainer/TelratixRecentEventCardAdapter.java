/*
 * Binds event records to cards in a RecyclerView, showing the name, the date range, a cover image
 * or fallback color, an optional icon, and a live badge when today falls within the event's dates.
 * Dates are compared as integers. Today is formatted once in the constructor as yyyyMMdd, and each
 * event's datefrom and dateto lose their dashes, so a dashed year-month-day string compares in
 * calendar order. In edit mode each card shows a delete icon. It resets the event's stored
 * timestamp, removes its launcher rows and then tells the optional listener, leaving the adapter's
 * list unchanged until setEvents is called.
 */
package com.melvovio.app.loopdcontainer;

import android.content.ContentValues;
import android.content.Context;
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
import com.melvovio.app.utils.TelratixContainerApp;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TelratixRecentEventCardAdapter extends RecyclerView.Adapter<TelratixRecentEventCardAdapter.EventCardViewHolder> {

    private Context context;
    private List<TCObject> events;
    /**
     * Today as a yyyyMMdd integer, fixed at construction, so an adapter kept past midnight still
     * compares against the earlier day.
     */
    int today;
    String live_label_text;
    /**
     * When true, bound cards show the delete icon. It changes only through setEditMode and
     * unsetEditMode, both of which re-bind every card.
     */
    private boolean editMode = false;
    @Nullable
    private RecentEventDeletedListener deletedListener;

    public TelratixRecentEventCardAdapter(final Context context, List<TCObject> eventsFromDb, @javax.annotation.Nullable RecentEventDeletedListener deletedListener) {
        this.events = eventsFromDb;
        this.context = context;
        this.deletedListener = deletedListener;
        live_label_text = Localization.getStringByName(this.context, "homescreen_label_live");
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        today = Integer.parseInt(df.format(c.getTime()));
    }

    /**
     * Returns the index of the first event whose date range contains today. With no such event, or
     * an empty list, it returns 0. A missing dateto defaults to 0, so that event can never match.
     */
    public int getTodayPosition() {

        int position = 0;
        if (events.size() == 0)
            return position;

        position = -1;
        int dateFrom = 0, dateTo = 0;
        for (int i = 0; i < events.size(); i++) {
            TCObject tcObject = events.get(i);
            dateFrom = dateStringToInt(tcObject.get("datefrom", "0"));
            dateTo = dateStringToInt(tcObject.get("dateto", "0"));

            if (dateFrom <= today && dateTo >= today) {
                position = i;
                break;
            }
        }

        if (position == -1)
            position = 0;

        return position;
    }

    /**
     * Only swaps the list reference. Nothing here notifies the RecyclerView, so a notify call must
     * follow before the change shows.
     */
    public void setEvents(List<TCObject> events) {
        this.events = events;
    }

    @Override
    public
    @NonNull
    TelratixRecentEventCardAdapter.EventCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_telratix_event_card, parent, false);
        EventCardViewHolder eventCardViewHolder = new EventCardViewHolder(v);
        return eventCardViewHolder;
    }

    public void setEditMode() {
        this.editMode = true;
        notifyDataSetChanged();
    }

    public void unsetEditMode() {
        this.editMode = false;
        notifyDataSetChanged();
    }

    /**
     * Drops the dashes and parses the rest; any other non-digit character makes parseInt throw
     * NumberFormatException.
     */
    private int dateStringToInt(String s) {
        return Integer.parseInt(s.replace("-", ""));
    }

    @Override
    public void onBindViewHolder(@NonNull final EventCardViewHolder holder, int position) {

        TCObject event = events.get(position);
        // The id is stored on the holder so that both click listeners read the event bound now,
        // not whichever event the recycled view showed first.
        holder.eventId = event.get("id");

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing when the bound event had no id.
                if (context == null || holder.eventId == null)
                    return;
                TelratixContainerApp.openEventId(context, holder.eventId);
            }
        });

        holder.eventName.setText(event.get("name"));
        holder.eventDate.setText(StringUtil.datesToStringGlobalApp(context, event.get("datefrom"), event.get("dateto")));

        int dateFrom = dateStringToInt(event.get("datefrom", "0"));
        int dateTo = dateStringToInt(event.get("dateto", "0"));

        // Inclusive on both ends, so an event is live on its first and its last day.
        if (dateFrom <= today && today <= dateTo) {
            holder.liveLabel.setText(Localization.getStringByName(context, "homescreen_label_live"));
            holder.liveContainer.setVisibility(View.VISIBLE);
        } else {
            holder.liveContainer.setVisibility(View.GONE);
        }

        if (event.has("eventcoverphoto")) {
            ImageUtil.showImage(context, holder.eventIconBackground, event.get("eventcoverphoto"));
        } else {
            // Clearing the image first keeps a recycled view from showing an earlier event's cover
            // over the fallback color.
            holder.eventIconBackground.setImageResource(0);
            holder.eventIconBackground.setBackgroundColor(LO.getLo("buttonBackgroundColor", event.get("appid"), event.get("id")));
        }

        if (event.has("imageurl")) {
            holder.eventIcon.setVisibility(View.VISIBLE);
            ImageUtil.showImage(context, holder.eventIcon, event.get("imageurl"));
        } else {
            holder.eventIcon.setVisibility(View.GONE);
        }

        // The alpha animation is attached on every bind, whether or not the live badge is visible.
        holder.liveIndicator.setAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha));

        if (editMode) {
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContentValues cv = new ContentValues();
                    // Reset the timestamp instead of deleting the event row
                    cv.put("timestamp", "0");
                    DB.update("events", cv, "id = ?", new String[]{holder.eventId});

                    // The listener is the only signal of the removal, since the adapter neither
                    // drops the item from its list nor notifies itself.
                    DB.remove("launchers", "eventid", holder.eventId);
                    if(deletedListener != null){
                        deletedListener.recentEventDeleted();
                    }
                }
            });
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    public interface RecentEventDeletedListener {
        void recentEventDeleted();
    }

    /**
     * Finds each child view once per inflated card, so binding only sets values.
     */
    public static class EventCardViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;

        TextView eventDate;
        TextView eventName;
        TextView liveLabel;

        ImageView eventIcon;
        ImageView liveIndicator;
        ImageView eventIconBackground;

        LinearLayout liveContainer;

        ImageView deleteIcon;

        @Nullable
        String eventId;

        public EventCardViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            eventDate = (TextView) itemView.findViewById(R.id.event_date);
            eventName = (TextView) itemView.findViewById(R.id.event_name);
            liveLabel = (TextView) itemView.findViewById(R.id.event_live_label);
            eventIcon = (ImageView) itemView.findViewById(R.id.event_icon);
            liveIndicator = (ImageView) itemView.findViewById(R.id.event_live_indicator);
            eventIconBackground = (ImageView) itemView.findViewById(R.id.event_icon_background);
            liveContainer = (LinearLayout) itemView.findViewById(R.id.event_live);
            deleteIcon = (ImageView) itemView.findViewById(R.id.event_delete);
        }
    }
}
