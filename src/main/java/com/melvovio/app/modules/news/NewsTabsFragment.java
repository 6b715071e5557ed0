/*
 * Builds a swipeable tab pager of feeds for one type/typeid pair, adding a tab only when there is
 * data for it: news when any news rows exist, and Twitter, Facebook or Instagram when the social
 * object has the matching key. The tabs are always added in the order news, Twitter, Facebook,
 * Instagram. type and typeid are taken from the arguments in onActivityCreated and are also saved
 * to and restored from instance state so that share() can still use them. The options menu can add
 * a share item that sends the social object's text through the system chooser.
 */
package com.melvovio.app.modules.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

public class NewsTabsFragment extends BaseFragment {

    @Nullable
    private String typeid;
    @Nullable private String type;

    /**
     * Menu item id for the share action, matched again in onOptionsItemSelected.
     */
    private final int SHARE = 434;

    @Override
    public void onResume() {
        super.onResume();
        // Assumes arguments were set; the launcherid argument falls back to null when absent.
        MixpanelHandler.INSTANCE.trackPageView("launcher", getArguments().getString("launcherid",null));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable  Bundle savedInstanceState) {
        // Restores only when both fields are still null, so values already held by this instance
        // are never overwritten by saved state.
        if(type == null && typeid == null && savedInstanceState != null){
            type = savedInstanceState.getString("type");
            typeid = savedInstanceState.getString("typeid");
        }

        // When a view is already held from an earlier creation, it is detached from its old parent
        // and reused, and retained is set so onActivityCreated does not rebuild the tabs.
        if(v == null)
            v = inflater.inflate(R.layout.fragment_tabs, container,false);
        else{
            if(v.getParent() != null)
                ((ViewGroup)v.getParent()).removeView(v);
            retained = true;
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("type",type);
        outState.putString("typeid",typeid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call the framework would never invoke onCreateOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Reads typeid straight from the arguments because the field is only filled later, in
        // onActivityCreated.
        if (ModuleUtil.hasSocialShareForModule("1",getArguments().getString("typeid"))) {
            MenuItem item = menu.add(0, SHARE, 0, Localization.getStringByName(getActivity(), "news_action_share"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_share, LO.getLo("navigationColor")));
        }
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case SHARE:
                share();
                break;
        }
        // super is still called after sharing, so the returned value does not report that the
        // share item was handled.
        return super.onOptionsItemSelected(item);
    }

    public void share() {
        // Relies on type and typeid having been set in onActivityCreated or restored from saved
        // state.
        TCObject social = DB.getFirstObject("social", type, typeid);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,  Event.getInstance().getName(getActivity()));
        // Passes the twitter value as the default for twithash, so it is used as the shared text
        // when twithash is missing.
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, social.get("twithash",social.get("twitter")));
        startActivity(Intent.createChooser(shareIntent,  Localization.getStringByName(getActivity(), "news_action_share")));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A reused view still holds its pager, adapter and tab strip, so all setup below is
        // skipped.
        if(!retained) {
            AdHelper.showAds(this,AdHelper.buildPath("1", "list", null));

            Bundle arguments = getArguments();
            type = arguments.getString("type");
            typeid = arguments.getString("typeid");
            String tab = arguments.getString("tab");
            TCObject social = DB.getFirstObject("social", type, typeid);

            List<FragmentWithTitle> fragments = new ArrayList<>();
            // Tab order decides indexes. Example: no news rows, social has twittersearchurl and
            // instagramsearchurl, gives two tabs, Twitter at 0 and Instagram at 1.
            if (DB.getSize("news", type, typeid) > 0) {
                fragments.add(new FragmentWithTitle(NewsListFragment.newInstance(type, typeid), Localization.getStringByName(getActivity(), "news_label_news", R.string.cell_news)));
            }
            if (social.has("twittersearchurl")) {
                fragments.add(new FragmentWithTitle(TwitterListFragment.newInstance(type,typeid), Localization.getStringByName(getActivity(), "news_label_twitter", R.string.Twitter)));
            }
            if (social.has("facebookid")) {
                fragments.add(new FragmentWithTitle(FacebookFragment.newInstance(type,typeid), Localization.getStringByName(getActivity(), "news_label_facebook", R.string.Facebook)));
            }
            if (social.has("instagramsearchurl")) {
                fragments.add(new FragmentWithTitle(InstagramFragment.newInstance(type,typeid), Localization.getStringByName(getActivity(), "news_label_instagram", R.string.Instagram)));
            }

            // With no sources at all, the pager is left without an adapter.
            if (fragments.size() != 0) {
                // Uses the child fragment manager so the tab fragments are nested inside this
                // fragment.
                SectionsPagerAdapter adapter = new SectionsPagerAdapter(fragments, getChildFragmentManager());
                ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.pager);
                mViewPager.setAdapter(adapter);

                PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);

                tabs.setShouldExpand(true);
                tabs.setViewPager(mViewPager);

                View container = getView().findViewById(R.id.tabscontainer);
                // A single tab has nothing to switch between, so the strip's container is hidden;
                // the colours below are still applied.
                if (fragments.size() < 2)
                    container.setVisibility(View.GONE);
                container.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
                tabs.setIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
                tabs.setTextColor(LO.getLo("topTabTextColor"));

                // Relies on Instagram always being added last, so its tab is at count minus one;
                // in the example above that is index 1.
                if(tab != null && tab.equals("instagram")){
                    mViewPager.setCurrentItem(adapter.getCount() -1);
                }
            }
        }
    }

    /**
     * Serves the fragment instances built up front in onActivityCreated, in list order, with their
     * titles as the tab labels.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter{
        private List<FragmentWithTitle> fragments;

        public SectionsPagerAdapter(List<FragmentWithTitle> fragments,FragmentManager fm) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position).fr;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragments.get(position).title;
        }

    }
    
    /**
     * Pairs a tab's fragment with the title shown on the tab strip.
     */
    private class FragmentWithTitle{
        public Fragment fr; public String title;
        public FragmentWithTitle(Fragment fr, String title){
            this.fr = fr;
            this.title = title;
        }
    }

}
