/*
 * Shows one attendee record read-only. onCreateView takes the attendee id from the fragment
 * arguments, or from saved state when the arguments hold none, and loads the matching "attendees"
 * row into tco. It then fills the header (photo or initials, full name, function and company) and
 * adds one cell per present contact or social field, in a fixed order. Every click listener,
 * onResume, the menu handlers and onActivityResult read the shared tco field, so it must be loaded
 * first. A result code of 415 with no data is passed up to the host activity with a link back to
 * this detail.
 */
package com.melvovio.app.modules.attendees;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LinkedObjects;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.ShareUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.naseba7855.R;
import com.melvovio.tcanalytics.TCAnalytics;

public class AttendeeReadOnlyDetailFragment extends BaseFragment {
    /**
     * Attendee row loaded in onCreateView and loaded again in onCreateOptionsMenu; the cell
     * listeners read it when tapped, not when the cells are built.
     */
    TCObject tco;
    /**
     * Attendee id, the only value kept across state saves; the row is looked up again from it.
     */
    private String id;
    /**
     * Menu item ids matched in onOptionsItemSelected.
     */
    private final int NOTES = 5333,
            SHARE = 5346;
    /**
     * Launcher id of the attendees module for this attendee's event, used only to build the link
     * returned from onActivityResult.
     */
    private String launcherid;

    public AttendeeReadOnlyDetailFragment() {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("id", id);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.attendee_detail, container, false);

        // Argument id wins; the saved id below is used only when this is null.
        id = getArguments().getString("id");

        if (id != null)
            tco = DB.getFirstObject("attendees", "id", id);

        // On restore without an argument id, the id written by onSaveInstanceState is used to
        // reload the row.
        if (savedInstanceState != null && id == null) {
            id = savedInstanceState.getString("id");
            tco = DB.getFirstObject("attendees", "id", id);
        }

        AdHelper.

                showAds(this, AdHelper.buildPath("14", "detail", id));

        RoundedImageView iv = (RoundedImageView) v.findViewById(R.id.image);
        TextView name = (TextView) v.findViewById(R.id.name);
        TextView sub = (TextView) v.findViewById(R.id.sub);

        // Needs tco to be loaded already, since it reads the attendee's eventid.
        launcherid = ModuleUtil.getIdByModuleType(ModuleUtil.TABLE_ATTENDEES, tco.get("eventid"));

        // With no image URL the photo view is hidden and an initials badge is shown instead.
        if (tco.has("imageurl"))
            new FastImageLoader(getActivity()).DisplayImage(tco.get("imageurl"), iv);
        else {
            iv.setVisibility(View.GONE);
            TextView initial = (TextView) v.findViewById(R.id.initial);
            initial.setVisibility(View.VISIBLE);
            // The full name is trimmed and split on runs of whitespace, and the first letter of
            // the first two words is kept: firstname "Mary Ann" with name "Lee" gives "MA". An
            // empty trimmed name splits to one empty word and yields an empty badge.
            String[] split = (tco.get("firstname") + " " + tco.get("name")).trim().split("\\s+");
            initial.setText(((split[0].length() > 0 ? split[0].substring(0, 1) : "") + (split.length > 1 ? split[1].substring(0, 1) : "")).toUpperCase());
        }
        name.setText(tco.get("firstname") + " " + tco.get("name"));
        String subTxt = "";
        // Function defaults to "" so the company join below can test its length.
        subTxt = tco.get("function", "");

        // A comma is used only after a non-empty function: "CTO" plus company "Acme" gives "CTO,
        // Acme", while no function gives " Acme" with a leading space.
        if (tco.has("company"))
            subTxt += (subTxt.length() > 0 ? ", " : " ") + tco.get("company");
        sub.setText(subTxt);

        if (tco.has("description"))
            UI.addCell(v, tco.get("description"));

        Cell c;

        // The email cell is added without a has() check, unlike the cells that follow.
        c = UI.addCell(v, tco.get("email"), new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Actions.doMail(getActivity(), tco.get("email"));
            }
        }, UI.getColorOverlay(getActivity(), R.drawable.icon_email, LO.getLo("actionImageOverlayColor")));
        c.setBackgroundDrawable(UI.getBackground());

        if (tco.has("phonenr")) {
            c = UI.addCell(v, tco.get("phonenr"), new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Actions.doCall(getActivity(), tco.get("phonenr"),
                            AttendeeReadOnlyDetailFragment.this);
                }
            }, UI.getColorOverlay(getActivity(), R.drawable.icon_tel, LO.getLo("actionImageOverlayColor")));
            c.setBackgroundDrawable(UI.getBackground());
        }

        if (tco.has("linkedin")) {
            c = UI.addCell(v,

                    Localization.
                                    getStringByName(getActivity(), "attendee_action_show_linkedin", R.string.linkedinprofile),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Actions.openWebview(AttendeeReadOnlyDetailFragment.this,
                                    tco.get("linkedin"));
                        }
                    }, UI.getColorOverlay(getActivity(), R.drawable.icon_linkedin, LO.getLo("actionImageOverlayColor")));
            c.setBackgroundDrawable(UI.getBackground());
        }

        if (tco.has("twitter")) {
            c = UI.addCell(v, "Twitter", new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Actions.openWebview(AttendeeReadOnlyDetailFragment.this,
                            tco.get("twitter"));
                }
            }, UI.getColorOverlay(getActivity(), R.drawable.sestwit, LO.getLo("actionImageOverlayColor")));
            c.setBackgroundDrawable(UI.getBackground());
        }

        if (tco.has("facebook")) {
            c = UI.addCell(v, "Facebook", new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Actions.openWebview(AttendeeReadOnlyDetailFragment.this,
                            tco.get("facebook"));
                }
            }, UI.getColorOverlay(getActivity(), R.drawable.sesfb, LO.getLo("actionImageOverlayColor")));
            c.setBackgroundDrawable(UI.getBackground());
        }

        if (tco.has("country")) {
            // Country is shown without a click listener or background, so it is display-only.
            c = UI.addCell(v, tco.get("country"), null, UI.getColorOverlay(getActivity(), R.drawable.icon_flag, LO.getLo("actionImageOverlayColor")));
        }

        // Offered when there is a phone number or an email; email and address default to "" when
        // absent.
        if (tco.has("phonenr") || tco.has("email")) {
            c = UI.addCell(v,

                    Localization.
                                    getStringByName(getActivity(), "attendee_action_add_to_contacts", R.string.add_to_contacts),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Actions.addToContacts(getActivity(),
                                    tco.get("firstname") + " " + tco.get("name"),
                                    tco.get("phonenr"), tco.get("email", ""),
                                    tco.get("address", ""));
                        }
                    }, UI.getColorOverlay(getActivity(), R.drawable.icon_contact, LO.getLo("actionImageOverlayColor")));
            c.setBackgroundDrawable(UI.getBackground());
        }

        if (tco.has("address")) {
            c = UI.addCell(v, tco.get("address"), new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Actions.doNavigate(getActivity(), tco.get("address"));
                }
            }, UI.getColorOverlay(getActivity(), R.drawable.icon_navigate_white, LO.getLo("actionImageOverlayColor")));
            c.setBackgroundDrawable(UI.getBackground());
        }

        // Metadata uses the id field, while the linked objects below use the row's own "id" value.
        UI.AddMetaData(this, "attendees", id, v);

        LinkedObjects.add(this, v, "attendees", tco.get("id"));
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reloads id and tco from the arguments alone, replacing any id restored from saved state.
        id = getArguments().getString("id");
        tco = DB.getFirstObject("attendees", "id", id);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics are logged on each resume, and only for rows that carry a logging path.
        if (tco.has("loggingpath")) {
            TCAnalytics.log(getActivity(), tco.get("loggingpath"), "", tco.get("eventid"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Both handled cases fall through to the superclass call, whose value is returned.
        switch (item.getItemId()) {

            case NOTES:
                Intent intent = new Intent();
                intent.putExtra("type", "attendees");
                intent.putExtra("typeid", tco.get("id"));
                intent.putExtra("eventid", tco.get("eventid"));
                Navigation.open(getActivity(), intent, Navigation.NOTES_ADD, "");
                break;
            case SHARE:
                share();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shares the name of the selected attendee.
     */
    public void share() {
        // The shared text is just the attendee's full name.
        String link = tco.get("firstname") + " " + tco.get("name");

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, Event.getInstance().getName(getActivity()));
        shareIntent.putExtra(Intent.EXTRA_TEXT, link);

        ShareUtil.onShareClick(getActivity(), link, null, "Share");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A 415 result without data is converted into one carrying the event id and a module link,
        // then set on the host activity, which is finished. With launcherid "12" and id "7" the
        // link is "/launcherId:12/detailId:7".
        if (resultCode == 415 && data == null) {
            data = new Intent();
            data.putExtra("eventid", tco.get("eventid"));
            data.putExtra("linktomodule", "/launcherId:" + launcherid + "/detailId:" + id);
            getActivity().setResult(415, data);
            getActivity().finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
