/*
 * Shows the launcher tiles for the context named by the "type" and "typeid" arguments as a paged
 * grid, and offers an app update banner. onCreateView works out how many 120dp rows fit on screen.
 * onResume calls showLaunchers, which counts the launchers that have a fragment. When exactly one
 * exists, it opens that launcher directly. Otherwise it builds a ViewPagerAdapter with one page
 * per numRows * 3 tiles, and fillLauncher fills each page into a TCLauncherAdapter stored by
 * position. A local broadcast carrying a module type id reaches updateLauncher, which refreshes
 * the badge on a matching tile.
 */
package com.melvovio.app.modules.launcher;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.EventRootFragment;
import com.melvovio.app.modules.checkin.util.SelfCheckinUtil;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.AppUpdateUtil;
import com.melvovio.app.utils.ApplicationUtil;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PathHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCLauncherItem;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class GridLauncherFragment extends EventRootFragment {

    /**
     * Menu item id that onOptionsItemSelected treats as the settings entry.
     */
    private final int SETTINGS = 416;
    /**
     * Rows per page, recomputed in onCreateView. A page holds numRows * 3 tiles, so fillLauncher
     * and showLaunchers both assume three columns; the default of 3 applies only until
     * onCreateView runs.
     */
    private int numRows = 3;

    private ViewPager vpager;
    /**
     * Null until showLaunchers first builds the pager; replaced with a fresh adapter on every
     * resume.
     */
    @Nullable
    private ViewPagerAdapter vpadapter;

    /**
     * Re-read from the arguments each time showLaunchers runs.
     */
    @Nullable
    private String type;
    /**
     * Also sent as the "eventid" extra for settings and for the 415 result.
     */
    @Nullable
    private String typeid;
    private TextView mTextViewUpdate;
    private Button mUpdateAppButton;
    private LinearLayout mLinearUpdate;

    @NonNull
    private BroadcastReceiver messagesLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            // Obtain data
            String moduleTypeId = intent.getStringExtra("MODULE_TYPE_ID");
            // The extra may be missing; updateLauncher ignores null or empty ids.
            updateLauncher(moduleTypeId);
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in v and returned at the end.
        v = inflater.inflate(R.layout.viewpager, container, false);

        //Device height
        DB.openDataBase(getActivity());
        // Full display height in pixels; the steps below subtract the ad strip and the action bar
        // before rows are counted.
        int windowheight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

        //Size of one launcher icon
        int celheight = Converter.convertDpToPixel(120f, getActivity());

        // Reserves 56dp when the current event has at least one ad row.
        if (DB.getSize("ad", "eventid", Event.getInstance().getId()) > 0) {
            // 56 = height of menu
            windowheight -= Converter.convertDpToPixel(56f, getActivity());
        }

        final TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // Uses the theme's action bar height, or 48dp when the attribute is missing or resolves to
        // zero.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getActivity().getResources().getDisplayMetrics());
        }

        if (actionBarHeight == 0) {
            actionBarHeight = Converter.convertDpToPixel(48f, getActivity());
        }

        windowheight -= actionBarHeight;
        // Counts whole cells that fit, with a strict comparison. For example, with 1000px left and
        // 360px cells: 1000 becomes 640 (1 row), 640 becomes 280 (2 rows), and then it stops.
        // Exactly 720px gives 1 row, because 360 > 360 is false.
        numRows = 0;
        while (windowheight > celheight) {
            windowheight -= celheight;
            numRows++;
        }
        // Forces at least one row, so the page size numRows * 3 is never zero in the page division
        // and in fillLauncher.
        numRows = Math.max(numRows, 1);

        // Check module to link to
        if (!(getActivity() instanceof BaseLauncher) && getArguments().containsKey("linktomodule")) {
            // Runs only when the host is not a BaseLauncher. The linked module is opened on top of
            // this screen, and a path that does not resolve to a navigation object is ignored.
            String linktomodule = getArguments().getString("linktomodule");

            Navigation.NavigationObject navObj = PathHelper.getNavigationObject(getActivity(), linktomodule);
                if (navObj != null) {
                    Navigation.open(getActivity(), navObj.intent, navObj.clazz, navObj.title);
                }
        }

        mTextViewUpdate = (TextView)v.findViewById(R.id.text_view_update_text);
        UI.setFont(mTextViewUpdate);
        mTextViewUpdate.setTextColor(LO.getLo("textcolor"));
        mTextViewUpdate.setText(Localization.getStringByName(getActivity(), "update_app_label_update_available_android"));

        mUpdateAppButton = (Button)v.findViewById(R.id.button_update_text);
        mUpdateAppButton.setText(Localization.getStringByName(getActivity(), "update_app_action_update"));
        mUpdateAppButton.setTextColor(LO.getLo("textcolorButtons"));
        mUpdateAppButton.setBackgroundColor(LO.getLo("buttonBackgroundColor"));

        mLinearUpdate = (LinearLayout)v.findViewById(R.id.linear_update_box);

        // Banner visibility is decided once per view creation; a later resume does not re-check
        // it.
        if(AppUpdateUtil.showBannerUpdateApp(getActivity()))
        {
            mLinearUpdate.setVisibility(View.VISIBLE);
        }
        else
        {
            mLinearUpdate.setVisibility(View.GONE);
        }
        mUpdateAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = v.getContext().getPackageName();
                try {
                    // The market: scheme needs a store app. Without one, ActivityNotFoundException
                    // is thrown and the web listing is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        MixpanelHandler.INSTANCE.trackPageView("event", Event.getInstance().getId());
        AdHelper.showAds(this, "");
        // The grid is rebuilt from the database on every resume, so tiles and badges reflect any
        // changes made while away.
        showLaunchers();
        BaseLauncher.showUpdateAppDialog(getActivity());
    }
    /**
     * Acts only for module type ids 101, 65 and 91. It walks the page adapters created so far,
     * gives the first matching tile a freshly computed badge, redraws only that adapter and
     * returns. So at most one tile changes per broadcast, even if the same module appears on
     * several pages.
     */
    private void updateLauncher(@NonNull final String moduleTypeId)
    {
        if(vpadapter!=null)
        {
            synchronized (vpadapter) {
                if (!StringUtil.isNullOREmpty(moduleTypeId) && ("101".equals(moduleTypeId) || "65".equals(moduleTypeId) || "91".equals(moduleTypeId))) {
                    if (vpadapter != null && !vpadapter.getAdapters().isEmpty()) {
                        final Collection<TCLauncherAdapter> adapters = vpadapter.getAdapters().values();
                        if (adapters != null) {
                            for (final TCLauncherAdapter adapter : adapters) {
                                boolean isLauncherFound = false;
                                final int size = adapter.getCount();
                                if (size > 0) {
                                    for (int i = 0; i < size; i++) {
                                        final TCLauncherItem object = adapter.getItem(i);
                                        if (moduleTypeId.equals(object.getModuleTypeId())) {
                                            final String badge = LauncherUtil.getLauncherBadge(getContext(), object.getModuleTypeId());
                                            object.setBadge(badge);
                                            isLauncherFound = true;
                                            break;
                                        }
                                    }
                                    if (isLauncherFound) {
                                        adapter.notifyDataSetChanged();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Posts the rebuild to the UI thread and does nothing when the fragment is not attached to an
     * activity.
     */
    private void showLaunchers() {
        final FragmentActivity parentActivity = getActivity();

        if (parentActivity != null) {

        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v = getView();
                Bundle arggs = getArguments();

                // Assumes arguments were set; the same values are passed to the pager and to
                // fillLauncher.
                type = arggs.getString("type");
                typeid = arggs.getString("typeid");

                if (v != null) {
                    ImageView bg = (ImageView) v.findViewById(R.id.bg);
                    // Without a background image URL a solid colour is used. Otherwise the bitmap
                    // loads asynchronously and is applied only if the view still exists when it
                    // arrives.
                    if (LO.getLoUrl("iPhone5launcherBackground") == null) {
                        bg.setBackgroundColor(LO.getLo("launcherBackgroundColor"));
                    } else {
                        FastImageLoader fil = new FastImageLoader(getActivity());
                        fil.getBitmap(LO.getLoUrl("iPhone5launcherBackground"), new FastImageLoader.LoadBitmapListener() {
                            @Override
                            public void bitmapLoaded(Bitmap bitmap) {
                                View v = getView();
                                if (v != null) {
                                    ImageView bg = (ImageView) v.findViewById(R.id.bg);
                                    if (bg != null) {
                                        bg.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        }, getActivity());
                    }
                }

                //Don't count launchers without a fragment
                double numlaunchers = DB.getSize("launchers", type, typeid);

                // Uses the same query and ordering as fillLauncher, so the count here matches the
                // tiles the pages will show.
                List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0 DESC, id");

                for (TCObject item : list) {
                    if (!LauncherUtil.hasFragment(item)) numlaunchers--;
                }

                // With exactly one openable launcher, it is opened directly and this fragment
                // finishes, skipping a one-tile grid. A count of zero falls through to building a
                // pager with zero pages.
                if (numlaunchers == 1) {
                    for (TCObject item : list) {
                        if (LauncherUtil.hasFragment(item)) {
                            LauncherUtil.open(getActivity(), item.get("id"));
                        }
                    }
                    Navigation.finish(GridLauncherFragment.this);
                } else {

                // Rounds up using the decimal text. With 10 launchers and 3 rows, 10 / 9 = 1.111…,
                // so the fraction digits are non-zero and pages becomes 2. With 9 launchers, 1.0
                // has fraction 0 and pages stays 1.
                double pages = numlaunchers / (numRows * 3);
                long rest = Long.parseLong(("" + pages).split("\\.")[1]);
                pages = (int) pages;
                if (rest > 0)
                    pages++;

                    if (v != null) {

                        v.findViewById(R.id.header).setVisibility(View.GONE);

                        // A new adapter starts with an empty page-adapter map, so updateLauncher
                        // sees only pages instantiated after this rebuild.
                        vpadapter = new ViewPagerAdapter((int) pages, getActivity(), type, typeid);

                        vpager = (ViewPager) v.findViewById(R.id.viewerpager);
                        vpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageSelected(int position) {
                                View v = getView();
                                if (v != null) {
                                    LinearLayout markers = (LinearLayout) v.findViewById(R.id.launchermarkers);

                                    int len = markers.getChildCount();
                                    for (int i = 0; i < len; i++) {
                                        ImageView iv = (ImageView) markers.getChildAt(i);
                                        iv.setBackgroundDrawable(getResources().getDrawable(i == position ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
                                    }
                                }
                            }

                            @Override
                            public void onPageScrolled(int arg0, float arg1, int arg2) {
                            }

                            @Override
                            public void onPageScrollStateChanged(int arg0) {
                            }
                        });
                        vpager.setAdapter(vpadapter);

                        LinearLayout markers = (LinearLayout) v.findViewById(R.id.launchermarkers);
                        // Markers are cleared first so repeated resumes don't accumulate them.
                        // They are created only when there is more than one page.
                        markers.removeAllViews();
                        if (pages > 1) {

                            UI.getColorOverlay(getActivity(), R.drawable.viewpager_marker_active, LO.getLo("launcherTextColor"));
                            UI.getColorOverlay(getActivity(), R.drawable.viewpager_marker_inactive, LO.getLo("launcherTextColor"));

                            for (int i = 0; i < pages; i++) {
                                ImageView iv = new ImageView(getActivity());
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                // Layout margins are in pixels, not dp.
                                lp.leftMargin = 4;
                                lp.rightMargin = 4;
                                iv.setLayoutParams(lp);
                                // The first marker starts active because the pager opens on page
                                // 0.
                                iv.setBackgroundDrawable(getResources().getDrawable(i == 0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
                                markers.addView(iv);
                            }
                        }
                    }
                }
            }
        });
        }
    }

    @NonNull
    private List<TCLauncherItem> fillLauncher(int page, String type, String typeid) {
        List<TCLauncherItem> tabs = new ArrayList<>();
        List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0 DESC, id");
        List<TCObject> toRemove = new ArrayList<>();
        for (TCObject item : list) {
            if (!LauncherUtil.hasFragment(item))
                toRemove.add(item);
        }

        // Removal happens after the scan, because removing inside the for-each over the same list
        // would throw ConcurrentModificationException.
        for (TCObject remove : toRemove) {
            list.remove(remove);
        }

        for (int i = (page * (numRows * 3)); i < list.size() && i < ((page + 1) * (numRows * 3)); i++) {
            TCObject tco = list.get(i);
            String badge = LauncherUtil.getLauncherBadge(getContext(),tco.get("moduletypeid"));
            tabs.add(new TCLauncherItem(tco.get("id"), tco.get("title"), tco.get("icon"), badge, tco.get("moduletypeid")));
        }

        return tabs;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver listens for the action packageName + "ACTION_UPDATE_LAUNCHER" and is paired
        // with the unregister call in onDestroy.
        setHasOptionsMenu(true);
        ApplicationUtil.registerLocalBroadCastReceiver(getContext(),getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER",messagesLoaded);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ApplicationUtil.unregisterLocalBroadCastReceiver(getContext(), messagesLoaded);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        SelfCheckinUtil.onCreateOptionsMenu(menu, inflater, typeid, null, getActivity());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The settings screen is opened with this launcher's typeid as "eventid".
        if (item.getItemId() == SETTINGS) {
            Intent intent = new Intent();
            intent.putExtra("eventid", typeid);
            Navigation.open(getActivity(), intent, Navigation.SETTINGS, Localization.getStringByName(getActivity(), "settings_title_page", R.string.settings));
            return true;
        } else {
            // Every other item goes to SelfCheckinUtil first; the superclass decides the return
            // value.
            SelfCheckinUtil.onOptionsItemSelected(item, typeid, null, getActivity());
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A 415 result with no data is passed upward: the host activity finishes with 415 and this
        // launcher's typeid as "eventid".
        if (resultCode == 415 && data == null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("eventid", typeid);
            getActivity().setResult(415, resultIntent);
            getActivity().finish();
        }
    }

    /**
     * Holds the tiles of one page; each instance has its own image loader.
     */
    private class TCLauncherAdapter extends ArrayAdapter<TCLauncherItem> {
        Context context;
        FastImageLoader fil;

        public TCLauncherAdapter(@NonNull Context context, @NonNull List<TCLauncherItem> launchers) {
            super(context, 0, launchers);
            this.context = context;
            fil = new FastImageLoader(context);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final TCLauncherItem t = getItem(position);

            // Recycled cells keep their old state, so the icon, badge, text and click listener are
            // all rewritten below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_launcher, parent, false);
            }

            // A null or empty icon URL falls back to the bundled icon resource.
            if (t.getIconurl() != null && !t.getIconurl().equals("")) {
                fil.DisplayImage( t.getIconurl(), (ImageView) convertView.findViewById(android.support.v4.R.id.icon));
            } else {
                ((ImageView) convertView.findViewById(android.support.v4.R.id.icon)).setImageResource(R.drawable.icon);
            }
            TextView noticountTv = (TextView) convertView.findViewById(R.id.number);
            String badgeText = t.getBadge();
            // Only a null badge hides the counter; an empty string still shows it.
            if(badgeText!=null)
            {
                noticountTv.setText(badgeText);
                noticountTv.setVisibility(View.VISIBLE);
            }
            else
            {
                noticountTv.setVisibility(View.GONE);
            }

            TextView tv = (TextView) convertView.findViewById(android.support.v4.R.id.text);

            tv.setText(t.getText());
            tv.setTextColor(LO.getLo("launcherTextColor"));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
                        // If UserModule.doLogin returns true for this launcher, the tile opens
                        // through the login flow with this fragment; otherwise it opens directly.
                        // Exceptions are printed rather than propagated.
                        if (UserModule.doLogin(getActivity(), t.getId())) {
                            UserModule.login(getActivity(), GridLauncherFragment.this, t.getId(), t.getText());
                        } else {
                            LauncherUtil.open(getActivity(), t.getId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return convertView;

        }


        @Override
        public boolean isEnabled(int position) {
            // Disabling items stops GridView's own selection and item clicks, so taps reach only
            // the cell's click listener.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }

    /**
     * Serves a fixed number of pages. Each page's grid is built on demand and its
     * TCLauncherAdapter is recorded by position for updateLauncher.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        private int pages;
        private Context context;
        /**
         * Holds only the most recently created page adapter.
         */
        private TCLauncherAdapter adapter;
        private HashMap<Integer, TCLauncherAdapter> adapters = new HashMap<>();
        String type;
        String typeid;

        public ViewPagerAdapter(int pages, Context context, String type, String typeid) {
            this.pages = pages;
            this.context = context;
            this.type = type;
            this.typeid = typeid;
        }

        @Override
        public int getCount() {
            return pages;
        }

        @NonNull
        @Override
        public Object instantiateItem(View collection, int position) {
            // A page that is instantiated again replaces its entry in adapters with a new adapter.
            ViewPager viewPager = (ViewPager) collection;
            View view = LayoutInflater.from(context).inflate(R.layout.tclauncher, viewPager, false);

            List<TCLauncherItem> launchers = fillLauncher(position, type, typeid);

            adapter = new TCLauncherAdapter(context, launchers);
            adapters.put(position, adapter);
            GridView gv = (GridView) view.findViewById(R.id.grid);
            gv.setAdapter(adapter);

            viewPager.addView(view);
            return view;
        }

        public HashMap<Integer, TCLauncherAdapter> getAdapters() {
            return adapters;
        }

        @Override
        public void destroyItem(View collection, int position, @NonNull Object object) {
            ViewPager viewPager = (ViewPager) collection;
            View view = (View) object;
            // The page's entry in adapters is kept after its view is removed.
            viewPager.removeView(view);

        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Nullable
        @Override
        public Parcelable saveState() {
            // No pager state is saved, so the pages are rebuilt from the database each time.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public boolean isViewFromObject(View arg0, @NonNull Object object) {
            // Page objects are the page views themselves.
            View objectView = (View)object;
            return arg0 == objectView;
        }
    }
}
