/*
 * Shows the current registrant's travel entries as a vertical list of cells. The rows are read
 * from the local "traveldetails" table and refreshed from the server. When the view is created, a
 * background request starts and the rows already stored are drawn straight away. When the request
 * finishes, setup runs again on the UI thread and rebuilds the list from the table the request has
 * just written into. Each row picks one of three layouts by its traveltype: hotel, flight, or
 * anything else as an information cell.
 */
package com.melvovio.app.modules.info;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TravelDetailsFragment extends BaseFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When Check.inflateView(v) is false the earlier view is reused. It is detached from its
        // old parent before being returned, because a view can have only one parent and attaching
        // it again would throw.
        if (Check.inflateView(v)) {
            v = inflater.inflate(R.layout.fragment_travel_details, container, false);
        } else {
            retained = true;
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The task starts before setup, so stored rows appear at once. setup then runs a second
        // time from onPostExecute with the refreshed data.
        new GetTravelDetailsTask().execute();
        setup();
    }

    private void setup(){
        Context c = getContext();

        View vContainer = v.findViewById(android.support.design.R.id.container);

        // Rows are built only while the fragment has a context and the container is a
        // LinearLayout. Otherwise the screen is left as it was.
        if (c != null && vContainer != null && vContainer instanceof LinearLayout) {
            LinearLayout container = (LinearLayout) vContainer;
            // setup runs at least twice per view, before and after the refresh. Clearing here
            // stops the same rows being appended twice.
            container.removeAllViews();

            // Selects non-deleted rows for this registrant. Adding 0 to sortorder makes the values
            // compare as numbers, so in descending order 10 comes before 9, where text comparison
            // would put "9" first. Equal sort orders fall back to name.
            List<TCObject> list = DB.getListFromDb("traveldetails","isdeleted = '0' AND registrantid",UserModule.getRegistrant(c).get("id"),"sortorder +0 DESC, name ASC");

            // An empty result swaps the list for the localized "no travel details" message. Any
            // rows found bring the list view back.
            if(list.size() == 0)
            {
                v.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
                v.findViewById(R.id.view).setVisibility(View.GONE);
                Localization.setText(v,R.id.no_items,"traveldetails_label_no_traveldetails");
            }
            else
            {
                v.findViewById(R.id.no_content).setVisibility(View.GONE);
                v.findViewById(R.id.view).setVisibility(View.VISIBLE);
            }
            for (int i=0; i<list.size(); i++) {
                TCObject tco = list.get(i);

                // Only the first cell gets 40 px of top padding, and every cell gets 40 px at the
                // bottom. For three cells that gives 40 above the first, 40 between each pair and
                // 40 after the last.
                int paddingTop = 0;
                if(i==0)
                    paddingTop = 40;
                int paddingBottom = 40;
                // Only "hotel" and "flight" have dedicated layouts. Every other traveltype falls
                // through to the information cell.
                if(tco.get("traveltype").equals("hotel")){

                    View cell = LayoutInflater.from(c).inflate(R.layout.cell_travel_details_hotel, null);

                    ((ImageView)cell.findViewById(R.id.hotel_icon)).setImageDrawable(UI.getColorOverlay(c,R.drawable.icon_travel_hotel,LO.getLo("buttonBackgroundColor")));

                    UI.setText(android.support.v4.R.id.title,tco.get("name","-"),cell);

                    UI.setText(R.id.cell_1_title, Localization.getStringByName(c,"traveldetails_label_checkindate"), cell);
                    UI.setText(R.id.cell_2_title, Localization.getStringByName(c,"traveldetails_label_checkoutdate"), cell);

                    UI.setText(R.id.cell_1_text, Dateparser.toDate(c,tco.get("checkinfromdatetime")), cell);
                    UI.setText(R.id.cell_2_text, Dateparser.toDate(c,tco.get("checkouttodatetime")), cell);

                    cell.setPadding(0,paddingTop,0,paddingBottom);
                    container.addView(cell);

                }
                else if(tco.get("traveltype").equals("flight")){

                    View cell = LayoutInflater.from(c).inflate(R.layout.cell_travel_details_plane, null);

                    // Any flighttype other than "inbound" is treated as a departure, with the
                    // leave icon and departuredatetime.
                    if(tco.get("flighttype").equals("inbound"))
                        ((ImageView)cell.findViewById(R.id.flight_icon)).setImageDrawable(UI.getColorOverlay(c,R.drawable.icon_travel_arrive,LO.getLo("buttonBackgroundColor")));
                    else
                        ((ImageView)cell.findViewById(R.id.flight_icon)).setImageDrawable(UI.getColorOverlay(c,R.drawable.icon_travel_leave,LO.getLo("buttonBackgroundColor")));

                    // The title reads "origin to destination", with "-" standing in for a missing
                    // origin or destination.
                    UI.setText(android.support.v4.R.id.title,tco.get("flightorigin","-") + " " + Localization.getStringByName(c,"traveldetails_label_to") + " " + tco.get("flightdestination","-"),cell);

                    if(tco.get("flighttype").equals("inbound"))
                        UI.setText(R.id.subtitle, Dateparser.toDate(c,tco.get("arrivaldatetime")), cell);
                    else
                        UI.setText(R.id.subtitle, Dateparser.toDate(c,tco.get("departuredatetime")), cell);

                    UI.setText(R.id.cell_1_title, Localization.getStringByName(c,"traveldetails_label_time"), cell);
                    UI.setText(R.id.cell_2_title, Localization.getStringByName(c,"traveldetails_label_airline"), cell);
                    UI.setText(R.id.cell_3_title, Localization.getStringByName(c,"traveldetails_label_flightnumber"), cell);

                    String time;
                    if(tco.get("flighttype").equals("inbound"))
                        time = Dateparser.toTime(c,tco.get("arrivaldatetime"));
                    else
                        time = Dateparser.toTime(c,tco.get("departuredatetime"));
                    // An empty formatted time is shown as "-", matching the placeholder used for
                    // the airline and flight number.
                    if(time.equals(""))
                        time = "-";

                    UI.setText(R.id.cell_1_text,time, cell);
                    UI.setText(R.id.cell_2_text, tco.get("airline","-"), cell);
                    UI.setText(R.id.cell_3_text, tco.get("flightnumber","-"), cell);

                    cell.setPadding(0,paddingTop,0,paddingBottom);
                    container.addView(cell);

                }
                else{

                    View cell = LayoutInflater.from(c).inflate(R.layout.cell_travel_details_information, null);
                    UI.setText(R.id.information_text,tco.get("description"),cell);
                    ((ImageView)cell.findViewById(R.id.information_icon)).setImageDrawable(UI.getColorOverlay(c,R.drawable.icon_travel_info,LO.getLo("buttonBackgroundColor")));
                    cell.setPadding(0,paddingTop,0,paddingBottom);
                    container.addView(cell);
                }
            }
        }
    }

    private class GetTravelDetailsTask extends AsyncTask<Void, Void, String> {
        @Nullable
        @Override
        protected String doInBackground(Void... params) {
            // Stays null on success. Otherwise it holds the server's error text or a generic
            // message; onPostExecute redraws the list either way.
            String error = null;

            // If the fragment has no context at this point, no request is made and null is
            // returned.
            Context context = getContext();
            if (context != null) {
                TCObject registrant = UserModule.getRegistrant(context);

                List<NameValuePair> parameters = new ArrayList<>();
                parameters.add(new BasicNameValuePair("registrantid", registrant.get("id")));
                parameters.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));

                String response = Internet.request("traveldetail/get", parameters, context);

                try {
                    JSONObject json = new JSONObject(response);

                    // Only a status of "200" stores the data array into the "traveldetails" table.
                    // Any other status returns the server's error field.
                    if (json.getString("status").equals("200")) {
                        Parser.parseAndStore("traveldetails", json.getJSONArray("data"));
                    } else {
                        error=json.getString("error");
                    }
                } catch (Exception e) {
                    // Any exception, such as an unparsable body or a missing key, is reduced to
                    // this generic message, and the stored rows are left as they were.
                    error="Something went wrong";
                    e.printStackTrace();
                }
            }

            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);

            // Runs on the UI thread and rebuilds the cells from whatever the table now holds.
            setup();
        }
    }
}
