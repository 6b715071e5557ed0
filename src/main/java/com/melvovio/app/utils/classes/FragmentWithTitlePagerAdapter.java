/*
 * Feeds a ViewPager the tabs' fragments and their titles, by position in the list given.
 */
package com.melvovio.app.utils.classes;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Serves the tabs' fragments in list order, with their titles as page titles.
 */
public class FragmentWithTitlePagerAdapter extends FragmentPagerAdapter {

    /**
     * The caller's list is kept as given, so the positions and count follow that list.
     */
    private List<FragmentWithTitle> fragments;

    public FragmentWithTitlePagerAdapter(List<FragmentWithTitle> fragments, FragmentManager fm) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the instance stored in the tab, so every call for a position gives the same
        // fragment.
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
