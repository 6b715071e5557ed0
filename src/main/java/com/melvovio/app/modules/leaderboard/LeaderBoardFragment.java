/*
 * Lists the current event's leaderboard from the local LeaderBoard table and refreshes it from the
 * server. onViewCreated first draws the stored ranking, then requests leaderboard/get; the answer
 * replaces this event's rows in the database and the callback redraws from there. Rows and the
 * detail screen share showEntry for filling one entry. Tapping a row opens that entry's detail
 * screen, and a menu item opens the points explanation.
 */
package com.melvovio.app.modules.leaderboard;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's ranking (table LeaderBoard), refreshed from the server. A row opens the person's
 * standing; the info item explains how points are earned.
 */
public class LeaderBoardFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Item id used to recognize the info item in onOptionsItemSelected.
     */
    private static final int MENU_INFO = 1;
    /**
     * The list the adapter shows; onItemClick reads it by position, so it is refilled in place
     * together with each new adapter.
     */
    private final List<TCObject> ranking = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called and the info item would be
        // missing.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leaderboard, container, false);
        ((ListView) view.findViewById(R.id.lv_leaderboard)).setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The stored ranking shows at once, also offline, before the server answers.
        showRanking();
        // The server's ranking replaces the stored one of the event.
        String eventId = Event.getInstance().getId();
        // The update clause limits replacement to this event's rows, and disableErrorDialog keeps
        // failures silent, leaving the stored ranking on screen.
        new RequestBuilder(getActivity(), "leaderboard/get")
                .addParameter("eventid", eventId)
                .updateClauseForTable("LeaderBoard", "eventid = ?", new String[]{eventId})
                .parseResponseToLocalDB()
                .disableErrorDialog()
                .setCallback(new RequestBuilder.RequestCallback() {
                    @Override
                    protected void receivedJsonObject(JSONObject data) {
                        // Redraws from the database, which parseResponseToLocalDB has just
                        // updated.
                        showRanking();
                    }
                })
                .execute();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        MenuItem info = menu.add(0, MENU_INFO, 0, R.string.feed_leaderboard_info_title);
        // The info icon is tinted with the navigation color.
        info.setIcon(UI.getColorOverlay(getActivity(), R.drawable.navbar_icon_info, LO.getLo("navigationColor")));
        info.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == MENU_INFO) {
            Navigation.open(getActivity(), new Intent(), Navigation.LEADER_BOARD_INFO, getString(R.string.feed_leaderboard_info_title));
        }
        return super.onOptionsItemSelected(item);
    }

    private void showRanking() {
        View view = getView();
        // The server answer can arrive after the view is destroyed; nothing is drawn then.
        if (view == null) {
            return;
        }
        ranking.clear();
        ranking.addAll(DB.getListFromDb("LeaderBoard", "eventid", Event.getInstance().getId(), "Position"));
        // The message view shows only when the event has no ranking.
        view.findViewById(R.id.tv_message).setVisibility(ranking.isEmpty() ? View.VISIBLE : View.GONE);
        ((ListView) view.findViewById(R.id.lv_leaderboard)).setAdapter(new ArrayAdapter<TCObject>(getActivity(), 0, ranking) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View row, @NonNull ViewGroup parent) {
                // Recycled rows are reused and only refilled.
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(R.layout.cell_leaderboard, parent, false);
                }
                showEntry(getContext(), row, getItem(position));
                return row;
            }
        });
    }

    /**
     * Fills a ranking row or the detail screen with one entry.
     */
    static void showEntry(android.content.Context context, View view, TCObject entry) {
        ((TextView) view.findViewById(R.id.tv_position)).setText(entry.get("Position", ""));
        ((TextView) view.findViewById(R.id.tv_name)).setText(StringUtil.concatenate(entry.get("FirstName"), entry.get("Name")));
        ((TextView) view.findViewById(R.id.tv_points)).setText(context.getString(R.string.feed_leaderboard_points, entry.get("Points", "0")));
        // A missing Position leaves the field blank, and missing Points show as "0".
        ImageView picture = (ImageView) view.findViewById(R.id.iv_profile_picture);
        // Entries without ImageUrl get the anonymous profile picture directly.
        if (entry.has("ImageUrl")) {
            ImageUtil.showImage(context, picture, entry.get("ImageUrl"), R.drawable.profile_anonymous);
        } else {
            picture.setImageResource(R.drawable.profile_anonymous);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // Passes the row's id, which LeaderBoardDetailFragment looks up again.
        intent.putExtra("id", ranking.get(position).get("id"));
        Navigation.open(getActivity(), intent, Navigation.LEADER_BOARD_DETAILS, getString(R.string.feed_leaderboard));
    }
}
