/*
 * A list row that inflates a checkbox and a label into itself and makes a tap anywhere on the row
 * toggle the checkbox. Both constructors call construct() first, because the setters below use the
 * child views it looks up.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;
import com.melvovio.naseba7855.R;

public class CheckboxCell extends LinearLayout implements View.OnClickListener{

	private CheckBox checkbox;
	private TextView tv;
	
	public CheckboxCell(Context context) {
		super(context);
		
		construct();
	}
	
	public CheckboxCell(Context context, String text, CompoundButton.OnCheckedChangeListener listener, boolean checked) {
		super(context);
		
		construct();
		setText(text);
		// The initial state is set before the listener is attached, so the starting value is not
		// reported to the listener as a change.
		setChecked(checked);
		
		setOnCheckChangeListener(listener);
	}

	/**
	 * Builds the inflated children and styles them. It must run once, before any setter, or
	 * checkbox and the label are still null.
	 */
	private void construct(){
		LayoutInflater.from(getContext()).inflate(R.layout.cell_checkbox, this);
		UI.setFont(this);
		setOnClickListener(this);
		
		checkbox = (CheckBox) findViewById(R.id.checkbox);
		tv = (TextView) findViewById(R.id.text);
		tv.setTextSize(15);
		tv.setTextColor(LO.getLo("textcolor"));
		
		findViewById(R.id.innerwrapper).setBackgroundDrawable(UI.getBackground());
	}
	
	public void setText(String t){
		tv.setText(t);
	}
	
	public void setOnCheckChangeListener(CompoundButton.OnCheckedChangeListener listener){
		checkbox.setOnCheckedChangeListener(listener);
	}
	
	public void setChecked(boolean checked){
		checkbox.setChecked(checked);
	}
	
	/**
	 * toggle() always flips the state, so any OnCheckedChangeListener on the checkbox fires for
	 * every row click.
	 */
	@Override
	public void onClick(View v) {
		checkbox.toggle();
	}
}
