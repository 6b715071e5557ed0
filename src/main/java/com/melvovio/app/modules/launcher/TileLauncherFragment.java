/*
 * Builds a launcher screen of tiles from the "launchers" table rows matching the fragment's type
 * and typeid arguments, plus a banner that sends the user to the store page when an app update is
 * available. setupList does the work: it drops rows LauncherUtil cannot open, lays out the rest as
 * full-width tiles or as half-width tiles paired two per row, adds unread counts to some titles,
 * and wires each tile to LauncherUtil.open. It runs from onViewCreated, from onStart and whenever
 * the local broadcast registered in onCreate arrives, and each run empties the tile container
 * first.
 */
package com.melvovio.app.modules.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.EventListRootFragment;
import com.melvovio.app.modules.notifications.NotificationsFragment;
import com.melvovio.app.utils.AppUpdateUtil;
import com.melvovio.app.utils.ApplicationUtil;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

public class TileLauncherFragment extends EventListRootFragment {

    private TextView mTextViewUpdate;
    private Button mUpdateAppButton;
    private LinearLayout mLinearUpdate;

    @Nullable
    private String typeid;

    @Nullable
    private String type;

    /**
     * Registered in onCreate and unregistered in onDestroy, so between those calls a broadcast of
     * the package-prefixed ACTION_UPDATE_LAUNCHER action rebuilds the tiles.
     */
    @NonNull
    private BroadcastReceiver messagesUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupList();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When Check.inflateView(v) returns true a fresh layout is inflated into the inherited v;
        // otherwise the existing view is reused and marked retained, and it is detached from its
        // old parent first because a view can have only one parent.
        if (Check.inflateView(v))
            v = inflater.inflate(R.layout.tileview, container, false);
        else {
            retained = true;
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
        }

        mTextViewUpdate = (TextView) v.findViewById(R.id.text_view_update_text);
        UI.setFont(mTextViewUpdate);
        mTextViewUpdate.setTextColor(LO.getLo("textcolor"));
        mTextViewUpdate.setText(Localization.getStringByName(getActivity(), "update_app_label_update_available_android"));

        mUpdateAppButton = (Button) v.findViewById(R.id.button_update_text);
        mUpdateAppButton.setText(Localization.getStringByName(getActivity(), "update_app_action_update"));
        mUpdateAppButton.setTextColor(LO.getLo("textcolorButtons"));
        mUpdateAppButton.setBackgroundColor(LO.getLo("buttonBackgroundColor"));

        mLinearUpdate = (LinearLayout) v.findViewById(R.id.linear_update_box);

        // The banner shows only when AppUpdateUtil reports an update; GONE also removes its space
        // from the layout.
        if (AppUpdateUtil.showBannerUpdateApp(getActivity())){
            mLinearUpdate.setVisibility(View.VISIBLE);
        }else {
            mLinearUpdate.setVisibility(View.GONE);
        }

        mUpdateAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = v.getContext().getPackageName();
                // The market: scheme needs a store app; without one an ActivityNotFoundException
                // is thrown, and the same package id is opened as a Play Store web page instead.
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On a freshly inflated view type and typeid have not been read yet at this point, because
        // onActivityCreated reads them later; onStart rebuilds the list after that.
        setupList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This setup runs only for a freshly inflated view; a reused view keeps the background it
        // already had.
        if (!retained) {
            // Without a background image URL the plain launcher color is used; otherwise the image
            // loads asynchronously and is applied only if the fragment still has a view when it
            // arrives.
            if (LO.getLoUrl("iPhone5launcherBackground") == null)
                getView().setBackgroundColor(LO.getLo("launcherBackgroundColor"));
            else {
                new FastImageLoader(getActivity()).getBitmap(LO.getLoUrl("iPhone5launcherBackground"), new FastImageLoader.LoadBitmapListener() {
                    @Override
                    public void bitmapLoaded(Bitmap bitmap) {
                        View v = getView();
                        if (v != null) {
                            v.setBackgroundDrawable(new BitmapDrawable(bitmap));
                        }
                    }
                }, getActivity());
            }

            type = getArguments().getString("type");
            typeid = getArguments().getString("typeid");
        }
    }

    /**
     * Empties the tile container found in the fragment's own view, whereas setupList looks the
     * container up through the activity.
     */
    private void clearMarkers() {
        LinearLayout markers = (LinearLayout) getView().findViewById(R.id.box);
        markers.removeAllViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        MixpanelHandler.INSTANCE.trackPageView("event", Event.getInstance().getId());

        // The notification sync runs off the main thread; getActivity is checked inside it because
        // the fragment may be detached by the time the thread runs.
        new Thread(new Runnable() {

            @Override
            public void run() {

                Activity activity = getActivity();

                if (activity != null) {
                    NotificationsFragment.sync(activity);
                }

            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationUtil.registerLocalBroadCastReceiver(getContext(), getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", messagesUpdatedReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ApplicationUtil.unregisterLocalBroadCastReceiver(getContext(), messagesUpdatedReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        clearMarkers();
        setupList();
    }

    /**
     * Does nothing when there is no activity or the activity has no box container. Half-width
     * tiles collect in row, which is added to box once it holds two views; a full-width tile
     * closes any half-filled row and is added to box directly.
     */
    public void setupList() {
        FragmentActivity a = getActivity();

        if (a != null) {
            // order_value +0 turns the value into a number, so with DESC a value of 10 comes
            // before 9 instead of after it as text would; id breaks ties.
            List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0 DESC, id");

            // Rows are collected first and removed afterwards, because removing from list inside
            // its own for-each loop would throw ConcurrentModificationException.
            List<TCObject> toRemove = new ArrayList<>();

            for (TCObject tc : list ) {
                if (!LauncherUtil.hasFragment(tc)) {
                    toRemove.add(tc);
                }
            }

            for (TCObject obj : toRemove) {
                list.remove(obj);
            }

            LinearLayout box = (LinearLayout) a.findViewById(R.id.box);

            if (box == null) {
                return;
            }

            box.removeAllViews();

            LayoutInflater li = LayoutInflater.from(a);

            FastImageLoader fil = new FastImageLoader(a);

            LinearLayout row = new LinearLayout(a);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            row.setOrientation(LinearLayout.HORIZONTAL);

            // Stays true until something is added to box; every later tile gets a zero top margin,
            // so the layout's top margin appears only above the first line of tiles.
            boolean firstRow = true;

            for (final TCObject c : list) {
                final String icon = c.get("icon");
                View v;

                // Icon names with _2h_ or _2h.png get the taller cell layout; the same names also
                // count as full-width below.
                if (icon.contains("_2h_") || icon.contains("_2h.png"))
                    v = li.inflate(R.layout.cell_tile_launcher_2h, box, false);
                else
                    v = li.inflate(R.layout.cell_tile_launcher, box, false);

                fil.DisplayImage(icon, (ImageView) v.findViewById(R.id.icon));
                TextView text = (TextView) v.findViewById(R.id.text);
                String strtxt = c.get("title");
                // Title strip color falls back from launcherTitleBackgroundColor to navbarColor
                // and then to black.
                String color = LO.getLoValue("launcherTitleBackgroundColor");

                if (color == null)
                    color = LO.getLoValue("navbarColor");

                if (color == null)
                    color = "000000";

                // The "#80" prefix adds an alpha byte of 0x80, about half opacity: FF0000 becomes
                // #80FF0000, an #AARRGGBB string when the stored value has six hex digits.
                text.setBackgroundColor(Color.parseColor("#80" + color));
                text.setTextColor(LO.getLo("launcherTextColor"));

                // Module 65 counts unread push rows plus, for a signed-in user, that user's
                // undeleted messages whose read flag is 0; a title T with 3 such items shows as
                // T(3), and a zero total leaves T.
                if (c.get("moduletypeid").equals("65")) {
                    int notificount = DB.getSize("push", "read", "0");
                    if (UserModule.getUserId(getContext()) != null) notificount += DB.getSize("messages", "deleted == '0' AND userid == '" + UserModule.getUserId(getContext()) + "' AND read", "0");
                    if (notificount > 0) {
                        String countText = String.valueOf(notificount);
                        text.setText(strtxt + "(" + countText + ")");
                    }
                    if (notificount == 0) {
                        text.setText(strtxt);
                    }
                } else if (c.get("moduletypeid").equals("101")) {
                    // Module 101 takes its badge text from LauncherUtil; null or empty leaves the
                    // plain title.
                    String notificationCount = LauncherUtil.getLauncherBadge(getContext(), c.get("moduletypeid"));

                    if (StringUtil.isNullOREmpty(notificationCount)) {
                        text.setText(strtxt);
                    } else {
                        text.setText(strtxt + "(" + notificationCount + ")" );
                    }

                } else {
                    text.setText(strtxt);
                }

                // Checked after the chain above, so for module 91 this replaces the plain title
                // set in its else branch: unread pushes plus unsynced leads when a user is signed
                // in, and the plain title otherwise.
                if (c.get("moduletypeid").equals("91")) {
                    int Lnotificount = DB.getSize("push", "read", "0");
                    if (UserModule.getUserId(getContext()) != null) {
                        Lnotificount += DB.getSize("leads", "synced", "0");
                        if (Lnotificount > 0) {
                            String leadCountText = String.valueOf(Lnotificount);
                            text.setText(strtxt + "(" + leadCountText + ")");
                        }
                        if (Lnotificount == 0) {
                            text.setText(strtxt);
                        }
                    } else {
                        text.setText(strtxt);
                    }
                }

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // c is final per iteration, so each listener opens its own row's id;
                        // getActivity is read at click time.
                        LauncherUtil.open(getActivity(), c.get("id"));
                    }
                });

                // Full-width tiles are those whose icon name contains _2.png, _2_, _2h.png or
                // _2h_.
                if (icon.contains("_2.png") || icon.contains("_2_") || icon.contains("_2h.png") || icon.contains("_2h_")) {
                    // A half row still waiting for its partner is closed with an empty card in the
                    // launcher background color, so the earlier tile keeps half the width and list
                    // order is kept: half A, full B, half C, half D gives [A | empty], B, [C | D].
                    if (row.getChildCount() == 1) {
                        CardView card = (CardView) li.inflate(R.layout.cell_tile_launcher, box, false);
                        card.setBackgroundColor(LO.getLo("launcherBackgroundColor"));

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) card.getLayoutParams();
                        params.weight = 0.5f;

                        if (!firstRow) {
                            params.topMargin = 0;
                        }

                        card.setLayoutParams(params);
                        card.removeAllViews();
                        row.addView(card);

                        box.addView(row);
                        firstRow = false;

                        row = new LinearLayout(getContext());
                        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);

                        row.setLayoutParams(llparams);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                    }

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();

                    if (!firstRow) {
                        params.topMargin = 0;
                    }

                    v.setLayoutParams(params);
                    box.addView(v);
                    firstRow = false;
                    Log.v("FRD", "View added to box: " + ((LinearLayout.LayoutParams) v.getLayoutParams()).topMargin + ", " + ((LinearLayout.LayoutParams) v.getLayoutParams()).bottomMargin);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                    params.weight = 0.5f;

                    // Only the left tile of a pair keeps the layout's left margin.
                    if (row.getChildCount() == 1) {
                        params.leftMargin = 0;
                    }

                    if (!firstRow) {
                        params.topMargin = 0;
                    }

                    v.setLayoutParams(params);
                    row.addView(v);
                    Log.v("FRD", "View added to row: " + ((LinearLayout.LayoutParams) v.getLayoutParams()).topMargin + ", " + ((LinearLayout.LayoutParams) v.getLayoutParams()).bottomMargin);

                    // A full pair is added to box and replaced by a new empty row.
                    if (row.getChildCount() == 2) {
                        box.addView(row);
                        Log.v("FRD", "Row added to box: " + ((LinearLayout.LayoutParams) row.getLayoutParams()).topMargin + ", " + ((LinearLayout.LayoutParams) row.getLayoutParams()).bottomMargin);
                        firstRow = false;

                        row = new LinearLayout(getContext());
                        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);

                        row.setLayoutParams(llparams);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                    }
                }
            }

            // A lone tile left at the end is padded with a transparent card so it stays half
            // width.
            if (row.getChildCount() != 0) {
                if (row.getChildCount() == 1) {
                    CardView card = (CardView) li.inflate(R.layout.cell_tile_launcher, box, false);
                    card.setBackgroundColor(Color.TRANSPARENT);

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) card.getLayoutParams();
                    params.weight = 0.5f;

                    card.setLayoutParams(params);
                    card.removeAllViews();
                    row.addView(card);
                    Log.v("FRD", "Empty view added to row: " + ((LinearLayout.LayoutParams) card.getLayoutParams()).topMargin + ", " + ((LinearLayout.LayoutParams) card.getLayoutParams()).bottomMargin);
                }

                box.addView(row);
                Log.v("FRD", "Row added to box: " + ((LinearLayout.LayoutParams) row.getLayoutParams()).topMargin + ", " + ((LinearLayout.LayoutParams) row.getLayoutParams()).bottomMargin);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A 415 result without data is passed on to this activity's caller with typeid as the
        // eventid extra, and the activity then finishes.
        if (resultCode == 415 && data == null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("eventid", typeid);
            getActivity().setResult(415,resultIntent);
            getActivity().finish();
        }
    }
}
