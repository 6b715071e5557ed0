/*
 * Form field offering one choice among options loaded from the formfieldoptions rows whose
 * formfieldid is this field's id, with one radio button per row. Each button's check listener
 * clears every button in the group and rechecks itself, so at most one stays checked. The checked
 * button's text is both the submitted value and the key used to find that option's next screen id
 * for form flow.
 */
package com.melvovio.app.utils.formbuilder;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class RadioButtonField extends FormView {
	private TCObject formfield;
	/**
	 * Same buttons as the group's children, in option order; the completeness, JSON and next-page
	 * methods read this list.
	 */
	private @NonNull List<RadioButton> buttons = new ArrayList<>();

	public RadioButtonField(@NonNull Fragment fragment, TCObject formfield, Bundle arguments) {
		super(fragment, formfield, arguments);
		this.formfield = formfield;
		init();
	}

	public void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.form_radio_group, this);

		TextView label = (TextView)findViewById(R.id.label);
		label.setText(formfield.get("label", ""));

		final RadioGroup group = (RadioGroup)findViewById(R.id.group);

        List<TCObject> formfieldoptions = DB.getListFromDb("formfieldoptions", "formfieldid", formfield.get("id"));
        int myHardcodedId = 100;
		for( final TCObject option : formfieldoptions ){
			final RadioButton button = new RadioButton(getContext());
			button.setText(option.get("value"));

			if(formfield.has("defaultvalue")) {
				// Preselects the option whose value equals defaultvalue.
				if(option.get("value").equals(formfield.get("defaultvalue"))) {
					group.clearCheck();
					button.setChecked(true);
				}
			}

			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						// Clears every child, the checked one included, then rechecks this button,
						// leaving it the only checked one.
						for(int i = 0; i < group.getChildCount(); i++) {
							RadioButton rb = (RadioButton)group.getChildAt(i);
							rb.setChecked(false);
						}
						button.setChecked(true);
					}
				}
			});

			group.addView(button);
			buttons.add(button);

			++myHardcodedId;
		}
	}

	@Override
	public boolean isComplete() {
		// Required means at least one button is checked.
		if(formfield.get("required", "").equals("yes"))  {
			for(RadioButton box : buttons) {
				if(box.isChecked())
					return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public void setRequired() {
		if(formfield.get("required", "").equals("yes") && !isComplete())
			findViewById(R.id.group).setBackgroundColor(red);
		else
			findViewById(R.id.group).setBackgroundColor(0);
	}

	@Override
	public String getJSONString() {
		JSONObject json = new JSONObject();
		String result = "";

		// With one button checked this is its text; with none it stays an empty string.
		for(RadioButton box : buttons) {
			if(box.isChecked()) {
                result += box.getText();
            }
		}

		try {
			json.put("formfieldid", formfield.get("id"));
			json.put("value", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	@Override
	public boolean hasNextPageId() {
        // True when any option of this field leads to another screen, meaning its
        // formflow_nextscreenid is not 0, whichever option is checked.
        List<TCObject> formfieldoptions = DB.getListFromDb("formfieldoptions", "formfieldid", formfield.get("id"));
        for( TCObject object : formfieldoptions ){
			if (!object.get("formflow_nextscreenid").equals("0"))
				return true;
        }
		return false;
    }

	@Override
	public String getNextPageId() {
		// Looks up the option row with the checked text and this field id and returns its
		// formflow_nextscreenid, or 0 by default; for example, a checked Bob's is matched as the
		// literal 'Bob''s'.
		String result = "";
		for(RadioButton box : buttons) {
			if(box.isChecked()) {
				result += box.getText();
			}
		}

		// escape quotes so the value can be embedded in the SQL literal
		return DB.getFirstObject("formfieldoptions", "value == '" + result.replace("'", "''") +"' AND formfieldid", formfield.get("id"))
                .get("formflow_nextscreenid", "0");
	}
}
