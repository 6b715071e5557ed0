/*
 * Builds the launcher screen that lists this app's events from the local database, grouped under
 * section headers as current, permanent, future and past, and shows an app-update banner above the
 * list. onCreateView inflates the view once and keeps it for reuse; onActivityCreated fills the
 * background and the list only when that view was freshly inflated. onActivityCreated may also
 * open one event at once when the arguments carry "eventid". The list mixes plain header strings
 * with TCListObject rows, and both the click handler and the row adapter act only on the
 * TCListObject entries.
 */
package com.melvovio.app.modules.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.AppRootListFragment;
import com.melvovio.app.modules.notifications.NotificationsFragment;
import com.melvovio.app.utils.AppUpdateUtil;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventLauncherListFragment extends AppRootListFragment {

    private TextView mTextViewUpdate;
    private Button mUpdateAppButton;
    private LinearLayout mLinearUpdate;

    /**
     * Runs on every resume, so the update banner is shown or hidden afresh each time the screen
     * returns, after onCreateView has set mLinearUpdate.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppUpdateUtil.showBannerUpdateApp(getActivity())) {
            mLinearUpdate.setVisibility(View.VISIBLE);
        } else {
            mLinearUpdate.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A kept view may still be attached to the container it was first added to; a view can
        // have only one parent, so it is detached before being returned to the new container.
        if (v == null) {
            v = inflater.inflate(R.layout.listview, container, false);
        } else {
            // Marks the view as reused so onActivityCreated skips rebuilding the background and
            // the list, which the view already holds.
            retained = true;
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) parent.removeView(v);
        }

        // aggiorno la grafica del boxview di aggiornamento
        mTextViewUpdate = (TextView) v.findViewById(R.id.text_view_update_text);
        UI.setFont(mTextViewUpdate);
        mTextViewUpdate.setTextColor(LO.getLo("textcolor"));
        mTextViewUpdate.setText(Localization.getStringByName(getActivity(), "update_app_label_update_available_android"));

        mUpdateAppButton = (Button) v.findViewById(R.id.button_update_text);
        mUpdateAppButton.setText(Localization.getStringByName(getActivity(), "update_app_action_update"));
        mUpdateAppButton.setTextColor(LO.getLo("textcolorButtons"));
        mUpdateAppButton.setBackgroundColor(LO.getLo("buttonBackgroundColor"));

        mLinearUpdate = (LinearLayout) v.findViewById(R.id.linear_update_box);
        mUpdateAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = v.getContext().getPackageName();
                // The market: scheme is handled by the Play Store app; if no installed app can
                // handle it, startActivity throws ActivityNotFoundException and the web page for
                // the same package is opened instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!retained) {
            View sponsorbox = getView().findViewById(R.id.main);
            // With no launcher background image URL, a plain configured colour is used; otherwise
            // the image is fetched asynchronously and set when bitmapLoaded is called.
            if (LO.getLoUrl("iPhone5launcherBackground") == null)
                sponsorbox.setBackgroundColor(LO.getLo("launcherBackgroundColor"));
            else {
                FastImageLoader fil = new FastImageLoader(getActivity());
                fil.getBitmap(LO.getLoUrl("iPhone5launcherBackground"), new FastImageLoader.LoadBitmapListener() {
                    @Override
                    public void bitmapLoaded(Bitmap bitmap) {
                        // The image goes on the kept view, so it still shows when the view is
                        // reused after the callback arrived while it was detached.
                        View sponsorbox = v.findViewById(R.id.main);
                        BitmapDrawable d = new BitmapDrawable(bitmap);
                        sponsorbox.setBackgroundDrawable(d);
                    }
                }, getActivity());
            }

            // An "eventid" argument makes the launcher set that event as current and navigate
            // straight into it, passing "linktomodule" along when present; the list below is still
            // built so it is there when the user comes back.
            if (getArguments().containsKey("eventid")) {
                String eventid = getArguments().getString("eventid");
                Event.getInstance().setId(getContext(), eventid);

                Intent intent = new Intent();
                intent.putExtra("eventid", eventid);
                if (getArguments().containsKey("linktomodule")) {
                    intent.putExtra("linktomodule", getArguments().getString("linktomodule"));
                }
                Navigation.open(getActivity(), intent, Navigation.EVENT_LOAD, "");
            }

            // Builds today's date as yyyy-MM-dd to compare against the datefrom and dateto columns
            // as text. getYear counts from 1900 and is added before the string concatenation, and
            // getMonth is zero-based, so month index 2 becomes "03" and day 5 becomes "05". The
            // zero padding keeps string order equal to date order.
            Date d = new Date();
            String dnow = d.getYear() + 1900 + "-";
            if (d.getMonth() + 1 < 10) dnow += "0";
            dnow += (d.getMonth() + 1) + "-";
            if (d.getDate() < 10) dnow += "0";
            dnow += d.getDate();

            List<Object> list = new ArrayList<Object>();
            // -- Current events --
            List<TCObject> events = DB.getQueryFromDb("SELECT * FROM events WHERE datefrom <= '" + dnow + "' AND dateto >= '" + dnow + "' ORDER BY datefrom ASC, dateto ASC");
            // A section header string is added only when its query returns rows, so empty groups
            // leave no header behind.
            if (events.size() > 0) {
                // Current
                list.add(Localization.getStringByName(getActivity(), "event_label_current", R.string.eventsnow));

                for (TCObject event : events) {
                    if (event.has("thumblogo")) {
                    }

                    // SimpleDateFormat yields midnight for each date, so a one-day event has equal
                    // start and end and shows a single date.
                    Date datefrom;
                    Date dateto;
                    try {
                        datefrom = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(event.get("datefrom"));
                        dateto = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(event.get("dateto"));
                    } catch (ParseException e) {
                        // An unparsable date falls back to the current time so the row is still
                        // listed rather than dropped.
                        datefrom = new Date();
                        dateto = new Date();
                        e.printStackTrace();
                    }
                    String c = Dateparser.toDate(getActivity(), datefrom);
                    if (!datefrom.equals(dateto)) {
                        c += " - " + Dateparser.toDate(getActivity(), dateto);
                    }

                    // The venue name comes from a separate lookup per event, defaulting to a
                    // single space when the venue row has no name; the logo defaults to an empty
                    // string.
                    list.add(new TCListObject(event.get("id"),
                            event.get("name"),
                            c,
                            DB.getFirstObject("venues", "id", event.get("venueid")).get("name", " "),
                            event.get("thumblogo", ""))
                    );
                }
            }

            // -- Permanent events --
            events = DB.getQueryFromDb("SELECT * FROM events WHERE datefrom = '1970-01-01'");
            // Permanent events are marked by a datefrom of 1970-01-01 and show a localized label
            // in place of a date range.
            if (events.size() > 0) {
                // Permanent
                list.add(Localization.getStringByName(getActivity(), "event_label_permanent_event", R.string.permanentevents));

                for (TCObject event : events) {
                    if (event.has("thumblogo")) {
                    }

                    list.add(new TCListObject(event.get("id"),
                            event.get("name"),
                            Localization.getStringByName(getActivity(), "event_label_permanent", R.string.permanentevents),
                            DB.getFirstObject("venues", "id", event.get("venueid")).get("name", " "),
                            event.get("thumblogo", ""))
                    );
                }
            }

            // -- Future events --
            events = DB.getQueryFromDb("SELECT * FROM events WHERE datefrom > '" + dnow + "' ORDER BY datefrom ASC");
            // Future events start after today and are ordered soonest first.
            if (events.size() > 0) {
                // Future
                list.add(Localization.getStringByName(getActivity(), "event_label_future", R.string.futurevents));

                for (TCObject event : events) {
                    if (event.has("thumblogo")) {
                    }

                    Date datefrom;
                    Date dateto;
                    try {
                        datefrom = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(event.get("datefrom"));
                        dateto = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(event.get("dateto"));
                    } catch (ParseException e) {
                        datefrom = new Date();
                        dateto = new Date();
                        e.printStackTrace();
                    }
                    String c = Dateparser.toDate(getActivity(), datefrom);
                    if (!datefrom.equals(dateto)) {
                        c += " - " + Dateparser.toDate(getActivity(), dateto);
                    }

                    list.add(new TCListObject(event.get("id"),
                            event.get("name"),
                            c,
                            DB.getFirstObject("venues", "id", event.get("venueid")).get("name", " "),
                            event.get("thumblogo", ""))
                    );
                }
            }

            // -- Past events --
            events = DB.getQueryFromDb("SELECT * FROM events WHERE dateto < '" + dnow + "' AND datefrom != '1970-01-01' ORDER BY datefrom DESC, dateto DESC");
            // Past events ended before today and are listed most recent first; the 1970-01-01
            // marker is excluded so permanent events do not also appear here.
            if (events.size() > 0) {
                // Past
                list.add(Localization.getStringByName(getActivity(), "event_label_past", R.string.pastevents));

                for (TCObject event : events) {
                    if (event.has("thumblogo")) {
                    }

                    Date datefrom;
                    Date dateto;
                    try {
                        datefrom = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(event.get("datefrom"));
                        dateto = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(event.get("dateto"));
                    } catch (ParseException e) {
                        datefrom = new Date();
                        dateto = new Date();
                        e.printStackTrace();
                    }
                    String c = Dateparser.toDate(getActivity(), datefrom);
                    if (!datefrom.equals(dateto)) {
                        c += " - " + Dateparser.toDate(getActivity(), dateto);
                    }

                    list.add(new TCListObject(event.get("id"),
                            event.get("name"),
                            c,
                            DB.getFirstObject("venues", "id", event.get("venueid")).get("name", " "),
                            event.get("thumblogo", ""))
                    );
                }
            }

            // The adapter receives the mixed list of header strings and TCListObject rows and
            // draws rows with the no-initial cell layout and the agenda icon as the default image.
            TCListObject.TCListObjectAdapter adapter = new EventTCListAdapter(getActivity(), list, R.drawable.icon_agenda);
            adapter.setLayout(R.layout.cell_tcobject_no_initial);
            adapter.setIconType(2);
            setListAdapter(adapter);
        }
    }

    @Override
    public void onListItemClick(@NonNull ListView l, View v, int position, long id) {
        // Any position can be clicked, including a section header, so the item is fetched as a
        // plain Object and checked below.
        Object o = l.getAdapter().getItem(position);

        // Notifications are synced on a background thread on every click, headers included, so the
        // sync does not block the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NotificationsFragment.sync(getActivity());
            }
        }).start();

        // The exact class check lets header strings fall through, so only event rows set the
        // current event and open it.
        if (o.getClass() == TCListObject.class) {
            TCListObject tlo = (TCListObject) o;
            String eventid = tlo.getId();
            Event.getInstance().setId(getContext(), eventid);

            Intent intent = new Intent();
            intent.putExtra("eventid", eventid);
            Navigation.open(getActivity(), intent, Navigation.EVENT_LOAD, "");
        }
    }

    // Gives the event rows a white background
    private class EventTCListAdapter extends TCListObject.TCListObjectAdapter {
        public EventTCListAdapter(@NonNull Context context, @NonNull List list, int defaultResource) {
            super(context, list, defaultResource);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only TCListObject rows are set to white; header rows keep the background the parent
            // adapter gives them.
            View v = super.getView(position, convertView, parent);
            final Object item = getItem(position);
            if (item instanceof TCListObject) {
                v.setBackgroundColor(Color.WHITE);
            }
            return v;
        }
    }
}
