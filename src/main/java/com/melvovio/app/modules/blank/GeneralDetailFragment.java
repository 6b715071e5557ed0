/*
 * Shows a static detail page built from two argument strings: "name" as an upper-cased title in
 * the title font colour, hidden when absent, and "description" as a single cell when present. The
 * view is built only while v is null, so a later onCreateView call returns the same view without
 * rereading the arguments.
 */
package com.melvovio.app.modules.blank;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;
import com.melvovio.naseba7855.R;

import java.util.Locale;

public class GeneralDetailFragment extends BaseFragment {
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (v == null) {
			v = inflater.inflate(R.layout.generaldetail, null, false);
			Bundle b = getArguments();
			String name = b.getString("name");
			String description = b.getString("description");

			if (name == null)
				UI.hide(R.id.name, v);
			else {
				// Upper-casing uses the device's default locale.
				UI.setText(R.id.name, name.toUpperCase(Locale.getDefault()), v);
				((TextView) v.findViewById(R.id.name)).setTextColor(LO.getLo("titleFontColor"));
			}

			if (description != null)
				UI.addCell(v, description);
		}

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
