/*
 * Base for fragments that show child fragments as swipeable tabs. Subclasses fill fragments and
 * then call setupAdapterAndViewpager once the view exists. That method binds the list to a
 * ViewPager and tab strip, marks each entry's fragment as a child, and hides the strip when there
 * are fewer than two tabs. The inflated view is kept in the inherited v and reused on later
 * onCreateView calls. onActivityResult turns a data-less 415 result into an activity result
 * carrying the event id and launcher id.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.classes.FragmentWithTitle;
import com.melvovio.app.utils.classes.FragmentWithTitlePagerAdapter;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTabbedFragment extends BaseFragment {

    @NonNull
    public List<FragmentWithTitle> fragments = new ArrayList<>();

    @Nullable
    public String eventid;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only once. On reuse it is first detached from its previous
        // parent, because a view that still has a parent cannot be added to a new container.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_tabs, container, false);
            v.findViewById(R.id.add_button).setVisibility(View.GONE);
            v.findViewById(R.id.fab).setVisibility(View.GONE);
        } else {
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
            retained = true;
        }
        return v;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Expects an arguments bundle; eventid stays null when the key is absent.
        eventid = getArguments().getString("eventid");
    }

    protected void setupAdapterAndViewpager() {
        FragmentWithTitlePagerAdapter adapter = new FragmentWithTitlePagerAdapter(
                fragments, getChildFragmentManager());

        final ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.pager);
        mViewPager.setAdapter(adapter);
        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setViewPager(mViewPager);

        // Only show the tabs when you have more than 1 tab
        View container = getView().findViewById(R.id.tabscontainer);
        // With 0 or 1 fragments the whole tab container is hidden, so a single page shows no
        // strip.
        if(fragments.size() < 2) {
            container.setVisibility(View.GONE);
        }

        for(FragmentWithTitle fragmentWithTitle : fragments){
            fragmentWithTitle.fr.setAsChildFragment();
        }

        container.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
        tabs.setIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
        tabs.setTextColor(LO.getLo("topTabTextColor"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 415 && data == null){
            Intent resultdata = new Intent();
            resultdata.putExtra("eventid", eventid);
            // For example, launcherid "7" becomes linktomodule "/launcherId:7".
            resultdata.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
            getActivity().setResult(415, resultdata);
            getActivity().finish();
        }
    }
}
