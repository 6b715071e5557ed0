/*
 * Builds a single-line text label whose GradientDrawable background sets the fill colour and,
 * through the corner radius, the shape.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;

/**
 * A small label on a coloured background (registration states, interests). RECT has slightly
 * rounded corners, ROUND fully rounded ends.
 */
public class Tag extends AppCompatTextView {

	public enum Type { RECT, ROUND }

	public Tag(Context context, String text, int textColor, int backgroundColor) {
		this(context, text, textColor, backgroundColor, Type.RECT);
	}

	public Tag(Context context, String text, int textColor, int backgroundColor, Type type) {
		super(context);
		float density = getResources().getDisplayMetrics().density;

		setText(text);
		setTextColor(textColor);
		setSingleLine();
		// 6 dp at the sides and 2 dp above and below, truncated to px.
		setPadding((int) (6 * density), (int) (2 * density), (int) (6 * density), (int) (2 * density));

		GradientDrawable background = new GradientDrawable();
		background.setColor(backgroundColor);
		// At density 2 this is 200 px for ROUND and 6 px for RECT.
		background.setCornerRadius((type == Type.ROUND ? 100 : 3) * density);
		setBackgroundDrawable(background);
	}
}
