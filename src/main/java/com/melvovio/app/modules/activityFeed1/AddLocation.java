/*
 * Lets the user type a location and hands it back to the activity that started this screen.
 * onCreateView inflates the layout, and onViewCreated binds the text field and applies the
 * localized label, hint, font and text colour. The Save menu item then packs the typed text into a
 * result Intent and finishes the host activity. The field reference set in onViewCreated is what
 * the Save handler reads later.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;

public class AddLocation extends BaseFragment {

    /**
     * Item id for the Save action; onOptionsItemSelected matches on it, so it must not clash with
     * other ids in the same menu.
     */
    private static final int MENU_SAVE = 77;
    private EditText location;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called and the Save item does not appear.
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_add_location, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        location = (EditText) view.findViewById(R.id.et_location);
        TextView locationLabel = (TextView) view.findViewById(R.id.tv_location);
        locationLabel.setText(Localization.getStringByName(getContext(), "meetingrequest_label_location"));
        location.setHint(Localization.getStringByName(getContext(), "actvityfeed_label_your_location"));
        UI.setFont((ViewGroup) view);

        final int textColor = LO.getLo("textcolor");
        locationLabel.setTextColor(textColor);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(0, MENU_SAVE, 0, Localization.getStringByName(getActivity(), "inbox_action_save")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        boolean bool = true;
        switch (item.getItemId()) {
            case MENU_SAVE: {
                // The caller receives the raw text under KEY_EXTRA_DATA, possibly empty, along
                // with the type tag KEY_LOCATION_SUCCESS that tells this result apart; no trimming
                // or validation is applied.
                Intent intent = new Intent();
                intent.putExtra("KEY_EXTRA_DATA", location.getText().toString());
                intent.putExtra("type", "KEY_LOCATION_SUCCESS");
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
            // After Save the method returns false and does not pass the item on to super.
            bool = false;
            break;
            default:
                bool = super.onOptionsItemSelected(item);
                break;
        }
        return bool;
    }
}
