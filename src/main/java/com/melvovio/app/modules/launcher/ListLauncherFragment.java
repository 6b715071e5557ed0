/*
 * Shows a list of launcher entries read from the local database, keeping only those LauncherUtil
 * can open, with badge counts on some rows and a banner that offers an app update. onCreateView
 * either inflates a new view or reuses the existing one and sets retained. onActivityCreated skips
 * the background and argument loading for a retained view, so type and typeid keep their earlier
 * values. onStart rebuilds the adapter from type and typeid each time. A tapped row's id goes to
 * LauncherUtil.open, and a 415 result with no data is passed on to the host activity, which then
 * finishes.
 */
package com.melvovio.app.modules.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.EventListRootFragment;
import com.melvovio.app.utils.AppUpdateUtil;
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

public class ListLauncherFragment extends EventListRootFragment {
    /**
     * Filter values passed to DB.getListFromDb in setupList; they come from the "type" and
     * "typeid" fragment arguments.
     */
    @Nullable
    private String type;
    @Nullable
    private String typeid;
    private TextView mTextViewUpdate;
    private Button mUpdateAppButton;
    private LinearLayout mLinearUpdate;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When Check.inflateView rejects the existing view, that view is reused, and retained
        // tells onActivityCreated that setup has already been done.
        if (Check.inflateView(v))
            v = inflater.inflate(R.layout.listview, container, false);
        else {
            retained = true;
            // A view can have only one parent, so a reused view must be detached before it is
            // returned; otherwise attaching it to the new container throws IllegalStateException.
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
        // The banner's visibility is decided each time the view is created, including for a reused
        // view.
        if (AppUpdateUtil.showBannerUpdateApp(getActivity())) {
            mLinearUpdate.setVisibility(View.VISIBLE);
        } else {
            mLinearUpdate.setVisibility(View.GONE);
        }
        mUpdateAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = v.getContext().getPackageName(); // getPackageName() from Context or Activity object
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
            // With no background image URL a plain colour is used; otherwise the bitmap loads
            // asynchronously.
            if(LO.getLoUrl("iPhone5launcherBackground")==null) {
                getView().setBackgroundColor(LO.getLo("launcherBackgroundColor"));

            } else {
                FastImageLoader imgfetcher = new FastImageLoader(getActivity());
                imgfetcher.getBitmap(LO.getLoUrl("iPhone5launcherBackground"), new FastImageLoader.LoadBitmapListener() {
                    @Override
                    public void bitmapLoaded(Bitmap bitmap) {
                        // The bitmap can arrive after the fragment's view is gone, so getView is
                        // checked for null before it is used.
                        View v = getView();
                        if (v != null)
                            v.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    }
                }, getActivity());
            }

            type = getArguments().getString("type");
            typeid = getArguments().getString("typeid");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setupList();
    }

    /**
     * Orders rows by order_value + 0 descending, which in SQL makes the comparison numeric so "10"
     * sorts before "9", and then by id. Rows without a fragment are collected first and removed
     * afterwards, because removing from the list inside the for-each loop would throw
     * ConcurrentModificationException.
     */
    public void setupList() {
        List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0 DESC, id");
        List<TCObject> toRemove = new ArrayList<>();
        for (TCObject item : list) {
            if (!LauncherUtil.hasFragment(item))
                toRemove.add(item);
        }
        for (TCObject remove : toRemove)
            list.remove(remove);

        // A new adapter is set on every onStart, so badge counts and database changes are read
        // again after returning to this screen.
        setListAdapter(new ListAdapter(getActivity(), list));
    }

    @Override
    public void onListItemClick(@NonNull ListView l, View v, int position, long id) {
        TCObject clicked = (TCObject) l.getItemAtPosition(position);
        LauncherUtil.open(getActivity(), clicked.get("id"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A 415 result that carries no data is forwarded to the host activity with typeid as
        // "eventid", and the activity is closed.
        if (resultCode == 415 && data == null) {
            Intent data2 = new Intent();
            data2.putExtra("eventid", typeid);
            getActivity().setResult(415, data2);
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a page view and may show the update dialog on every resume, not only the first.
        MixpanelHandler.INSTANCE.trackPageView("event", Event.getInstance().getId());
        BaseLauncher.showUpdateAppDialog(getActivity());
    }

    /**
     * Passes resource id 0 to ArrayAdapter because getView inflates and fills cell_listlauncher
     * itself.
     */
    private class ListAdapter extends ArrayAdapter<TCObject> {
        private LayoutInflater li;
        private FastImageLoader fil;

        public ListAdapter(@NonNull Context contxt, @NonNull List<TCObject> list) {
            super(contxt, 0, list);
            li = LayoutInflater.from(contxt);
            fil = new FastImageLoader(contxt);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, ViewGroup parent) {
            TCObject current = getItem(position);
            // Rows are recycled, so every view in the row is reset below; hiding notitext before
            // the badge checks stops a reused row from showing another row's count.
            if (convertView == null)
                convertView = li.inflate(R.layout.cell_listlauncher, parent, false);

            ImageView icon = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
            TextView text = (TextView) convertView.findViewById(android.support.v4.R.id.text);
            TextView notitext =  (TextView) convertView.findViewById(R.id.numberLT);

            String url = current.get("icon");
            // The icon's current size is used as the decode limit; a newly inflated row has not
            // been measured yet, so both values are 0 then.
            int maxheight = icon.getHeight();
            int maxwidth = icon.getWidth();

            fil.DisplayImage(url, icon, maxheight, maxwidth);
            text.setText(current.get("title"));
            notitext.setVisibility(View.GONE);

            // Module 65 shows unread pushes plus, when a user is logged in, that user's unread
            // messages that are not deleted, e.g. 2 pushes and 3 messages show "5"; the badge
            // stays hidden when the total is 0.
            if (current.get("moduletypeid").equals("65")) {
                int notificount = DB.getSize("push", "read", "0");

                String userid=UserModule.getUserId(getContext());
                if (userid!= null) {
                    notificount += DB.getSize("messages", "deleted == '0' AND userid == '" + UserModule.getUserId(getContext()) + "' AND read", "0");
                }
                if (notificount > 0) {
                    notitext.setVisibility(View.VISIBLE);
                    notitext.setText(String.valueOf(notificount));
                }
            }
            // Module 91 adds unsynced leads to unread pushes, but it shows a badge only when a
            // user id exists, even if unread pushes are present.
            if (current.get("moduletypeid").equals("91")) {
                int Lnotificount = DB.getSize("push", "read", "0");

                String useridL=UserModule.getUserId(getContext());
                if (useridL!= null) {
                    Lnotificount += DB.getSize("leads", "synced", "0");
                    if (Lnotificount > 0) {
                        notitext.setVisibility(View.VISIBLE);
                        notitext.setText(String.valueOf(Lnotificount));
                    }
                }
            } else if (current.get("moduletypeid").equals("101")) {
                // Module 101 takes its badge text directly from LauncherUtil and shows it only
                // when it is neither null nor empty.
                String notificationCount = LauncherUtil.getLauncherBadge(getContext(), current.get("moduletypeid"));
                if (!StringUtil.isNullOREmpty(notificationCount)) {
                    notitext.setVisibility(View.VISIBLE);
                    notitext.setText(notificationCount);
                }
            }

            // The text colour and font are applied on every bind because recycled rows may have
            // been styled elsewhere.
            text.setTextColor(LO.getLo("launcherTextColor"));
            UI.setFont(text);

            return convertView;
        }
    }
}
