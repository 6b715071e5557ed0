/*
 * Shows one leaderboard entry, read from the LeaderBoard table by its "id" argument and filled the
 * same way as a ranking row, through LeaderBoardFragment.showEntry.
 */
package com.melvovio.app.modules.leaderboard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

/**
 * One person's standing on the leaderboard (id is the LeaderBoard row).
 */
public class LeaderBoardDetailFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leaderboard_detail, container, false);
        // The "id" is the one LeaderBoardFragment.onItemClick puts in the intent when a row is
        // tapped.
        LeaderBoardFragment.showEntry(getActivity(), view, DB.getFirstObject("LeaderBoard", "id", getArguments().getString("id")));
        return view;
    }
}
