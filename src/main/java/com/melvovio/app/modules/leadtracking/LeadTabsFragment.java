/*
 * Shows lead tracking as two swipeable tabs, scanning and the list of scanned leads, under a
 * themed tab strip. Both tab fragments get this fragment's arguments, so the list reads its
 * "eventid" from there. The list reloads from the leads table whenever it resumes and whenever its
 * tab is selected. A tapped lead opens its registrant when one is linked, or its business card
 * when the code is a vCard; otherwise nothing happens.
 */
package com.melvovio.app.modules.leadtracking;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

import ezvcard.Ezvcard;
import ezvcard.VCard;

/**
 * Lead tracking (module 91): a tab to scan leads and a tab listing the leads scanned for the event
 * (newest first). A lead of a registrant opens the registrant, a business card opens the card.
 */
public class LeadTabsFragment extends BaseFragment {

    /**
     * Kept in a field so the page listener can refresh the same instance the pager shows.
     */
    private final LeadListFragment list = new LeadListFragment();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in v, which onActivityCreated uses to find the pager and tabs.
        v = inflater.inflate(R.layout.fragment_tabs, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ScanLeadFragment scan = new ScanLeadFragment();
        // Both tabs share these arguments; the list needs "eventid" from them.
        scan.setArguments(getArguments());
        list.setArguments(getArguments());
        ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Always returns the same two instances for pages 0 and 1.
                return position == 0 ? scan : list;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? Localization.getStringByName(getActivity(), "leadtracking_action_scan", R.string.scan_now)
                        : Localization.getStringByName(getActivity(), "leadtracking_label_my_leads", R.string.my_leads);
            }
        });
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setViewPager(pager);
        tabs.setIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
        tabs.setTextColor(LO.getLo("topTabTextColor"));
        v.findViewById(R.id.tabscontainer).setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The list may not be attached yet; its own onResume fills it in that case.
                if (position == 1 && list.getActivity() != null) {
                    list.show();
                }
            }
        });
    }

    public static class LeadListFragment extends ListFragment {

        private final List<TCObject> leads = new ArrayList<>();

        @Override
        public void onResume() {
            super.onResume();
            // Reloads on every resume, so leads added while away appear.
            show();
        }

        void show() {
            leads.clear();
            // Only leads not marked deleted, of the event in the arguments, newest first.
            leads.addAll(DB.getListFromDb("leads", "deleted = '0' AND eventid", getArguments().getString("eventid"), "timestampcreated DESC"));
            List<Object> items = new ArrayList<>();
            for (TCObject lead : leads) {
                // Items are built in the same order as leads, so list positions match indexes in
                // leads.
                items.add(new TCListObject(lead.get("id"), title(lead), lead.get("scannedcode"), null, null));
            }
            setListAdapter(new TCListObject.TCListObjectAdapter(getActivity(), items, TCListObject.TCListObjectAdapter.ICON_INITIALS));
        }

        /**
         * The registrant's name, the card's name, or the code.
         */
        private static String title(TCObject lead) {
            // has("id") on the result tells whether a registrant with that id exists.
            TCObject registrant = DB.getFirstObject("registrant", "id", lead.get("scannedregistrantid"));
            if (registrant.has("id")) {
                // Missing name parts default to "", so a registrant with only a first name gives
                // "Ann ".
                return registrant.get("firstname", "") + " " + registrant.get("name", "");
            }
            String code = lead.get("scannedcode", "");
            if (code.startsWith("BEGIN:VCARD")) {
                // Only the first card of the text is used, and only its formatted name.
                VCard card = Ezvcard.parse(code).first();
                if (card != null && card.getFormattedName() != null) {
                    return card.getFormattedName().getValue();
                }
            }
            // Otherwise the raw scanned code is the title.
            return code;
        }

        @Override
        public void onListItemClick(ListView l, View view, int position, long id) {
            TCObject lead = leads.get(position);
            Intent intent = new Intent();
            // A linked registrant wins; a vCard code opens the card; any other lead does nothing.
            if (lead.has("scannedregistrantid")) {
                intent.putExtra("id", lead.get("scannedregistrantid"));
                Navigation.open(getActivity(), intent, Navigation.REGISTRANT_DETAIL, title(lead));
            } else if (lead.get("scannedcode", "").startsWith("BEGIN:VCARD")) {
                intent.putExtra("vcard", lead.get("scannedcode"));
                Navigation.open(getActivity(), intent, Navigation.LEAD_VCARD, title(lead));
            }
        }
    }
}
