/*
 * Time-entry field that reuses the form_textinput layout but fills its EditText only through a
 * 24-hour TimePickerDialog. The EditText is not focusable, so a tap goes to onClick instead of
 * opening the keyboard. The picked time becomes the text that isComplete and getJSONString read.
 * Unlike the other text fields, no defaultvalue is applied.
 */
package com.melvovio.app.utils.formbuilder;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melvovio.app.utils.TCObject;
import com.melvovio.naseba7855.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class TimepickerInputField extends FormView implements View.OnClickListener {

	private TCObject formfield;
	private EditText et;
	
	public TimepickerInputField(@NonNull Fragment fragment, TCObject formfield, Bundle arguments) {
		super(fragment, formfield, arguments);
		this.formfield = formfield;
		init();
	}
	
	public void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);
		
		TextView label = (TextView)findViewById(R.id.label);
		label.setText(formfield.get("label", ""));
		
		et = (EditText)findViewById(R.id.edittext);
		et.setFocusable(false);
		et.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The dialog opens at the current time of day every time, not at the value already shown.
		Calendar c = Calendar.getInstance();
		new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Hour and minute are not zero-padded: 9 and 5 give 9:5, while 14 and 30 give
				// 14:30.
				et.setText(hourOfDay + ":" + minute);
			}
		}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
	}

	@Override
	public boolean isComplete() {
		// A required field is complete once any time has been picked.
		if(formfield.get("required", "").equals("yes"))
			return (et.getText().toString().length() > 0);
		return true;
	}

	@Override
	public void setRequired() {
		// Red background while a required time is missing; 0 makes it transparent.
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
			json.put("value", et.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}
}
