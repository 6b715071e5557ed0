/*
 * Builds a form of three tappable cells for a meeting request and sends it from the Send menu
 * action. onCreateView reads the event's attendees and meeting points once. The cell listeners
 * write the picked invitee, point and time into the fields invitee, poi and time.
 * onOptionsItemSelected reads those fields, requires an invitee and formats the time. It then
 * posts to meetingrequest/add, lets RequestBuilder store the answer locally and closes the screen
 * when a JSON object comes back.
 */
package com.melvovio.app.modules.meeting;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Cell;
import com.melvovio.naseba7855.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A meeting request of the user (argument "eventid"): the attendee to meet, the time (now unless
 * picked) and the meeting point, each picked from its cell. The server keeps it as a meeting
 * session in the user's programme, awaiting the invitee's response. Without an invitee nothing is
 * sent.
 */
public class AddMeetingRequestFragment extends BaseFragment {

    /**
     * Item id of the Send action; onOptionsItemSelected handles only this id and passes any other
     * to the superclass.
     */
    private static final int SEND = 1;

    private String eventid;
    /**
     * Null until picked in the invitee dialog; while it is null, Send shows a toast and sends
     * nothing.
     */
    private TCObject invitee;
    /**
     * Optional: if no meeting point is picked it stays null and poiid is sent as null.
     */
    private TCObject poi;
    /**
     * Starts at the moment the fragment is created. The date and time pickers change it in place,
     * and the request sends its value at the time of Send.
     */
    private final Calendar time = Calendar.getInstance();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.generaldetail, container, false);
        // Read from the arguments, which must be set, since getArguments() is dereferenced
        // directly.
        eventid = getArguments().getString("eventid");
        UI.hide(R.id.name, v);
        Context c = inflater.getContext();
        final String inviteeLabel = Localization.getStringByName(c, "meetingrequest_label_invitee", R.string.meeting_invitee);
        final String timeLabel = Localization.getStringByName(c, "meetingrequest_label_time", R.string.meeting_time);
        final String locationLabel = Localization.getStringByName(c, "meetingrequest_label_location", R.string.meeting_location);

        // The other attendees of the event, by name
        String own = UserModule.getAttendeeId(c);
        final List<TCObject> attendees = new ArrayList<>();
        for (TCObject attendee : DB.getListFromDb("attendees", "eventid", eventid, "firstname, name")) {
            // The user's own attendee row, matched by id against UserModule.getAttendeeId, is left
            // out of the choices.
            if (!attendee.get("id").equals(own)) {
                attendees.add(attendee);
            }
        }
        // names is index-aligned with attendees, so the dialog's which picks the same row in both.
        // A missing first name leaves a leading blank, e.g. a row with only name "X" gives " X".
        final String[] names = new String[attendees.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = attendees.get(i).get("firstname", "") + " " + attendees.get(i).get("name", "");
        }
        UI.addCell(v, inviteeLabel, new View.OnClickListener() {
            @Override
            public void onClick(final View cell) {
                new AlertDialog.Builder(getActivity()).setTitle(inviteeLabel).setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cell text becomes the label, a colon and the picked name.
                        invitee = attendees.get(which);
                        ((Cell) cell).setText(inviteeLabel + ": " + names[which]);
                    }
                }).show();
            }
        }, null);

        // Seconds are zeroed because the pickers set only hour and minute. The milliseconds remain
        // but do not appear in the sent yyyy-MM-dd HH:mm:ss string.
        time.set(Calendar.SECOND, 0);
        // The cell first shows the current time, which is what is sent if nothing is picked.
        UI.addCell(v, timeLabel + ": " + Dateparser.toDateTime(c, time.getTime()), new View.OnClickListener() {
            @Override
            public void onClick(final View cell) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        // Only year, month and day change here. Hour and minute keep their old
                        // values until the time dialog is confirmed, so a cancelled time dialog
                        // still leaves the new date in time.
                        time.set(year, month, day);
                        // The time dialog opens from the date callback, so the date is always
                        // picked before the time. It starts at the current hour and minute of
                        // time, and the last argument true selects the 24-hour view.
                        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker picker, int hour, int minute) {
                                time.set(Calendar.HOUR_OF_DAY, hour);
                                time.set(Calendar.MINUTE, minute);
                                ((Cell) cell).setText(timeLabel + ": " + Dateparser.toDateTime(getActivity(), time.getTime()));
                            }
                        }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
                    }
                }, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
            }
        }, null);

        // The event's meeting points
        final List<TCObject> pois = DB.getListFromDb("poi", "eventid", eventid, "order_value + 0");
        // places is index-aligned with pois. The ordering "order_value + 0" makes SQLite compare
        // the order values as numbers.
        final String[] places = new String[pois.size()];
        for (int i = 0; i < places.length; i++) {
            places[i] = pois.get(i).get("name");
        }
        UI.addCell(v, locationLabel, new View.OnClickListener() {
            @Override
            public void onClick(final View cell) {
                new AlertDialog.Builder(getActivity()).setTitle(locationLabel).setItems(places, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // As with the invitee, the same which indexes both pois and places.
                        poi = pois.get(which);
                        ((Cell) cell).setText(locationLabel + ": " + places[which]);
                    }
                }).show();
            }
        }, null);
        // Without this, onCreateOptionsMenu is not called and the Send item never appears.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, SEND, Menu.NONE, Localization.getStringByName(getActivity(), "meetingrequest_action_send", R.string.chat_send))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Any other item goes to the default handling.
        if (item.getItemId() != SEND) {
            return super.onOptionsItemSelected(item);
        }
        // With no invitee, only a toast is shown, and true marks the item as handled.
        if (invitee == null) {
            Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "meetingrequest_alert_message_select_invitee",
                    R.string.meeting_no_invitee), Toast.LENGTH_SHORT).show();
            return true;
        }
        // The answer holds the meeting session and the programme with it, stored as they come
        new RequestBuilder(getActivity(), "meetingrequest/add")
                .addParameter("eventid", eventid)
                .addParameter("attendeeid", invitee.get("id"))
                .addParameter("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(time.getTime()))
                .addParameter("poiid", poi == null ? null : poi.get("id"))
                .parseResponseToLocalDB()
                .setProgessDialog(loading)
                .setCallback(new RequestBuilder.RequestCallback() {
                    @Override
                    protected void receivedJsonObject(JSONObject data) {
                        // Navigation.finish is called only from this callback, so the form stays
                        // open until a JSON object answer arrives.
                        Navigation.finish(AddMeetingRequestFragment.this);
                    }
                })
                .execute();
        // True is returned as soon as execute has been called.
        return true;
    }
}
