/*
 * Shows a text label inflated from the separator layout into this LinearLayout, styled with the UI
 * font and with colors looked up through LO. Text comes from the constructor, the styled
 * attribute, or setText, which inflates the layout on first use.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;
import com.melvovio.naseba7855.R;

public class Separator extends LinearLayout{
	/**
	 * Null until construct runs; setText uses this to inflate at most once.
	 */
	private TextView tv;
	
	public Separator(Context context) {
		super(context); 
		construct();
	}
	public Separator(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.separator);
		String text = styledAttrs.getString(0);
		styledAttrs.recycle();
		
		// The layout is inflated only for a non-empty text attribute; otherwise the view has no
		// children until setText inflates it.
		if(text != null && !text.equals("")){
			construct();
			tv.setText(text);
		}
	}
	
	public Separator(Context context, String text) {
		super(context); 
		construct();
		tv.setText(text);
	}
	
	/**
	 * Calling construct only when tv is null keeps repeated calls from inflating duplicate
	 * children.
	 */
	public void setText(String text){
		if(tv == null)
			construct();
		tv.setText(text);
	}
	
	private void construct(){
		LayoutInflater.from(getContext()).inflate(R.layout.separator, this);
		// The inflated layout must contain a TextView with this id, or tv is null and the styling
		// below fails.
		tv = (TextView)findViewById(android.support.v4.R.id.text);
		UI.setFont(tv);
		
		tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
		tv.setTextColor(LO.getLo("separatorTextColor"));
	}
	
}
