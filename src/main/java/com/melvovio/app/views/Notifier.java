/*
 * A banner view that shows the text and background colour currently stored in App's notify fields
 * and asks its RelativeLayout parent to pin it to the bottom. An icon value of 0 shows a progress
 * view in place of an image.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.utils.App;
import com.melvovio.naseba7855.R;

public class Notifier extends RelativeLayout {

	public Notifier(Context context, int icon) {
		super(context);
		
		LayoutInflater.from(getContext()).inflate(R.layout.notifier, this);
		
		((TextView)findViewById(R.id.text)).setText(App.notify);
		
		// 0 is used as "no icon": the progress view is made visible and the ImageView is left
		// unset.
		if(icon==0){
			findViewById(R.id.prog).setVisibility(View.VISIBLE);
		}else{
			((ImageView)findViewById(R.id.icon)).setImageResource(icon);
		}
		
		
		findViewById(R.id.notificationmain).setBackgroundColor(App.notifycolor);
		
		// RelativeLayout's default params are its own LayoutParams type, which makes the cast
		// hold. The bottom rule only takes effect when the parent is a RelativeLayout.
		LayoutParams params = (LayoutParams) generateDefaultLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		setLayoutParams(params);
	}
}
