package com.melvovio.app.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;
import com.melvovio.naseba7855.R;

/**
 * A row with an icon and a text, as the detail and settings screens list them. Without an icon only
 * the text shows.
 */
public class Cell extends LinearLayout {

	public TextView tv;
	private ImageView icon;

	public Cell(Context context, CharSequence text, @Nullable Drawable icon) {
		super(context);

		LayoutInflater.from(getContext()).inflate(R.layout.cell, this);
		tv = (TextView) findViewById(R.id.text);
		this.icon = (ImageView) findViewById(R.id.icon);
		UI.setFont(tv);
		tv.setTextColor(LO.getLo("textcolor"));

		setText(text);
		setImage(icon);
	}

	public void setText(CharSequence text) {
		tv.setText(text);
	}

	public void setImage(@Nullable Drawable drawable) {
		icon.setImageDrawable(drawable);
		icon.setVisibility(drawable == null ? GONE : VISIBLE);
	}
}
