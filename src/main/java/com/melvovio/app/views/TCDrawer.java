package com.melvovio.app.views;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * The launcher's drawer layout. DrawerLayout refuses to be measured other than exactly, so a
 * wrap_content or unspecified size is measured as the full size offered.
 */
public class TCDrawer extends DrawerLayout {

	public TCDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(exactly(widthMeasureSpec), exactly(heightMeasureSpec));
	}

	private static int exactly(int measureSpec) {
		return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(measureSpec), View.MeasureSpec.EXACTLY);
	}
}
