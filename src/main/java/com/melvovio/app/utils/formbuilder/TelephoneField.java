/*
 * Single-line form field for a phone number, built from the form_telephoneinput layout and
 * prefilled from defaultvalue when present. isComplete, setRequired and getJSONString all read the
 * same EditText, and the JSON carries the field id with the text exactly as typed.
 */
package com.melvovio.app.utils.formbuilder;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.utils.TCObject;
import com.melvovio.naseba7855.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class TelephoneField extends FormView {

	private TCObject formfield;
	private EditText et;

	public TelephoneField(@NonNull Fragment fragment, TCObject formfield, Bundle arguments) {
		super(fragment, formfield, arguments);
		this.formfield = formfield;
		init();
	}

	public void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.form_telephoneinput, this);

		TextView label = (TextView)findViewById(R.id.label);
		label.setText(formfield.get("label", ""));

		et = (EditText)findViewById(R.id.edittext);

		if(formfield.has("defaultvalue")) {
			et.setText(formfield.get("defaultvalue"));
		}
	}

	@Override
	public boolean isComplete() {
		if(formfield.get("required", "").equals("yes")) {
			// Any character counts, so a single space satisfies a required field.
			if(et.getText().length()!=0)
				return true;
			else
				return false;
		}
		return true;
	}

	@Override
	public void setRequired() {
		// Red background while required and empty; 0 resets it to transparent.
		if(formfield.get("required", "").equals("yes") && !isComplete())
			findViewById(R.id.parent).setBackgroundColor(red);
		else
			findViewById(R.id.parent).setBackgroundColor(0);
	}

	@Override
	public String getJSONString() {
		JSONObject json = new JSONObject();

		try {
			json.put("formfieldid", formfield.get("id"));
			// Sent unchanged, possibly empty when the field is optional.
			json.put("value", et.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}
}
