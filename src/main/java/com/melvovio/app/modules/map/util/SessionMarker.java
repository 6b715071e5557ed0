/*
 * Shows a session's location on the floor plan; tapping it opens a dialog listing every session of
 * the same event at that location, grouped under date headings. The marker keeps the session and
 * event ids from its record, reuses Marker's view and only adds the click listener. The dialog
 * queries the local database in onCreate and builds a mixed list of date strings and session rows
 * for the list adapter. Picking a session row opens that session's detail screen.
 */
package com.melvovio.app.modules.map.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SessionMarker extends Marker implements View.OnClickListener {
    /**
     * Read from the record's "id" and "eventid" keys; both are escaped into the dialog's query.
     */
    private String id, eventid;

    public SessionMarker(BaseFragment fragment, @NonNull TCObject tco, String xKey, String yKey, float scale) {
        super(fragment, tco, xKey, yKey, scale);

        id = tco.get("id");
        eventid = tco.get("eventid");
    }

    @Override
    public void addMarker(@NonNull ViewGroup container, Bitmap mapplan, Matrix matrix) {
        super.addMarker(container, mapplan, matrix);
        view.setOnClickListener(this);
    }

    /**
     * Marker's no-argument click entry point; it gives the same tap behaviour, since the view
     * argument is never read.
     */
    @Override
    public void onClick() {
        onClick(null);
    }

    @Override
    public void onClick(View v) {
        new SessionDialog(fragment.getActivity()).show();
        // The tracked value is the tapped marker's session id, not any session chosen later in the
        // dialog.
        MixpanelHandler.INSTANCE.trackAction("sessionfromfloorplan", "session", id);
    }

    private class SessionDialog extends Dialog implements AdapterView.OnItemClickListener {

        @NonNull
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };

        public SessionDialog(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Android requires window features to be requested before content is added, so this
            // call comes before addContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            View v = getLayoutInflater().inflate(R.layout.sessionlist, null);

            // All sessions of this event held at the same location as the tapped session
            String sql = "SELECT sessions.*, sessions.starttime, sessions.endtime, (SELECT GROUP_CONCAT(tagsv2.tag, ' ') FROM tagsv2 WHERE tagsv2.itemid == sessions.id AND tagsv2.itemtype == 'session') AS tag, (SELECT GROUP_CONCAT(sp.name , ', ') FROM speaker_session JOIN speakers sp ON sp.id == speaker_session.speakerid WHERE speaker_session.sessionid == sessions.id) AS speakernames FROM sessions WHERE location IN (SELECT location FROM sessions WHERE id ==" + DatabaseUtils.sqlEscapeString(String.valueOf(id)) + ") AND sessions.eventid == " + DatabaseUtils.sqlEscapeString(String.valueOf(eventid)) + " GROUP BY sessions.id ORDER BY sessions.date, sessions.starttime, sessions.endtime, sessions.name COLLATE NOCASE";
            // Both ids are quoted by sqlEscapeString. Separate subqueries gather the tags and
            // speaker names of each session, joining tags with spaces and speaker names
            // with commas.
            List<TCObject> sessions = DB.getQueryFromDb(sql);

            // With no matching sessions the dialog dismisses itself without adding any content.
            if (sessions.size() == 0)
                dismiss();
            else {

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

                String language = User.getLanguage(fragment.getActivity(), Event.getInstance().getId());

                List<Object> listitems = new ArrayList<>();

                // Rows arrive ordered by date, so each date string is added once, just before the
                // first session on that date; two sessions on one day and one on the next give
                // [day1, s1, s2, day2, s3]. A date that fails to parse adds no heading, but its
                // session row is still added.
                for (TCObject ses : sessions) {
                    try {
                        String date = ses.get("date");
                        Date d = sdf.parse(date);
                        String datestring = Dateparser.toDate(fragment.getActivity(), d, language);
                        if (!listitems.contains(datestring))
                            listitems.add(datestring);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Times stored like "09h30" become "09:30" so they fit the "HH:mm" pattern
                    // given to Dateparser.
                    String starttime = ses.get("starttime").replace("h", ":");
                    String endtime = ses.get("endtime").replace("h", ":");
                    TCListObject tco = new TCListObject(ses.get("id"), ses.get("name"), Dateparser.toTime(fragment.getActivity(), starttime, "HH:mm", language) + " - " + Dateparser.toTime(fragment.getActivity(), endtime, "HH:mm", language), ses.get("speakernames"), null);
                    // The concatenated tags, or an empty string when the row has none, are set as
                    // the row's search text.
                    tco.setSearch(ses.get("tag", ""));
                    listitems.add(tco);
                }

                TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(fragment.getActivity(), listitems, 0, false);
                adapter.setLayout(R.layout.cell_session);

                ((ListView) v.findViewById(R.id.list)).setAdapter(adapter);
                ((ListView) v.findViewById(R.id.list)).setOnItemClickListener(this);
                v.findViewById(R.id.close).setOnClickListener(close);
                ((TextView) v.findViewById(R.id.location)).setText(sessions.get(0).get("location"));

                UI.getColorOverlay(fragment.getActivity(), R.drawable.popupclose, LO.getLo("seperatorBackgroundColor"));

                addContentView(v, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
        }

        @Override
        public void onItemClick(@NonNull AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            Object o = arg0.getItemAtPosition(arg2);
            // Only items whose class is exactly TCListObject open a detail screen; date heading
            // strings are ignored.
            if (o.getClass() == TCListObject.class) {
                TCListObject tco = (TCListObject) o;
                Intent i = new Intent();
                i.putExtra("id", tco.getId());
                Navigation.open(fragment.getActivity(), i, Navigation.SESSION_DETAIL, fragment.getString(R.string.detail));
            }
        }
    }
}
