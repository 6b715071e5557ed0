/*
 * Shows a fixed text that explains how leaderboard points are earned, in the layout's text color.
 */
package com.melvovio.app.modules.leaderboard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.naseba7855.R;

/**
 * Explains how leaderboard points are earned.
 */
public class LeaderBoardInfo extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leaderboard_info, container, false);
        TextView text = (TextView) view.findViewById(R.id.tv_text);
        // The text comes straight from the app's string resources.
        text.setText(R.string.feed_leaderboard_info);
        // Colored with the "textcolor" layout setting so it fits the app's theme.
        text.setTextColor(LO.getLo("textcolor"));
        return view;
    }
}
