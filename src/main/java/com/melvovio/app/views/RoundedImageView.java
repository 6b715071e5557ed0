/*
 * Each draw clips the canvas to a circle centred in the view with the smaller half-side as radius,
 * lets the image view draw into it, then strokes the ring over its edge when borderWidth is above
 * 0.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view that shows its image cut to a circle (profile pictures), with an optional ring of
 * borderWidth px in the border colour.
 */
public class RoundedImageView extends AppCompatImageView {

	private final Path clip = new Path();
	private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int borderWidth;

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		border.setStyle(Paint.Style.STROKE);
		border.setColor(Color.WHITE);
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		border.setStrokeWidth(borderWidth);
		invalidate();
	}

	public void setColor(int color) {
		border.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);

		// The path is rebuilt each draw because the view's size can change.
		clip.reset();
		clip.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();

		if (borderWidth > 0) {
			// A stroke straddles its path, so the radius drops by half the width: radius 50, width
			// 4 gives a ring from 46 to 50.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, border);
		}
	}
}
