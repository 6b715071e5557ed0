package com.melvovio.app.views.loopdcontainer;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.melvovio.naseba7855.R;

/**
 * Custom button for use in the Telratix Container.
 * Telratix container button can hold text and / or an icon.
 * It can change the text color.
 * It can display a progress bar instead of text/icon.
 * It can change the wrapper color (the background)
 */
public class TelratixContainerButton extends LinearLayout {
	private ProgressBar progressBar;
	private TextView textView;
	private ImageView imageView;
	private Space buttonTextSpace;
	private LinearLayout wrapper;

	/** When an image resource is set, we want to know this in order to be able
	* to hide the icon spacer in between the text and icon */
	boolean hasImage;

	public TelratixContainerButton(@NonNull Context context) {
		super(context);
		init(context);
	}

	public TelratixContainerButton(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context){
		this.setOrientation(LinearLayout.HORIZONTAL);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Passing this with attachToRoot false gives the inflated root this layout's params
		// without attaching it; addView below attaches it after its children are looked up.
		View view = layoutInflater.inflate(R.layout.telratix_button, this, false);
		wrapper = (LinearLayout)view.findViewById(R.id.telratix_button_wrapper);
		progressBar = (ProgressBar) view.findViewById(R.id.telratix_button_progress_bar);
		textView = (TextView) view.findViewById(R.id.telratix_button_text);
		imageView = (ImageView)view.findViewById(R.id.telratix_button_icon);
		buttonTextSpace = (Space)view.findViewById(R.id.buttonTextSpace);
		addView(view);
	}

	/**
	 * Set custom text in the button
	 * @param text text to be set
	 */
	public void setText(@Nullable String text){
		// Null hides the text view and clears the previous text, so the spacer check below
		// does not count it.
		if(text == null) {
			textView.setText(null);
			textView.setVisibility(GONE);
		} else {
			textView.setVisibility(VISIBLE);
			textView.setText(text);
		}
		showOrHideSpacer();
	}

	/**
	 * Set an icon in the button
	 * @param resource resource for the icon
	 */
	public void setImageResource(@DrawableRes int resource){
		imageView.setImageResource(resource);
		imageView.setVisibility(VISIBLE);
		// Nothing here resets hasImage, so after any icon is set, hideProgressBar keeps restoring
		// it.
		hasImage = true;
		showOrHideSpacer();
	}

	/**
	 * A space is displayed inbetween the icon and text if they are both present
	 */
	private void showOrHideSpacer(){
		CharSequence charSequence = textView.getText();
		boolean hasText = charSequence == null || charSequence.length() == 0 ? false : true;
		// The space shows only when both text and an icon are present; an icon alone leaves it
		// GONE.
		boolean needsSpace = hasText && hasImage;

		if(needsSpace)
			buttonTextSpace.setVisibility(VISIBLE);
		else
			buttonTextSpace.setVisibility(GONE);
	}

	/**
	 * Set the button's background color
	 * @param color color to be set
	 */
	public void setButtonBackgroundColor(@ColorInt int color){
		wrapper.setBackgroundColor(color);
	}

	/**
	 * Set the button's text color
	 * @param color color to be set
	 */
	public void setButtonTextColor(@ColorInt int color){
		textView.setTextColor(color);
	}

	/**
	 * Display the progressbar in the button
	 * The button's text & icon will be hidden
	 */
	public void showProgressBar(){
		textView.setVisibility(GONE);
		imageView.setVisibility(GONE);
		progressBar.setVisibility(VISIBLE);
	}

	/**
	 * Hides the progress bar and shows the text/icon again
	 */
	public void hideProgressBar(){
		// Text is made visible regardless of an earlier setText(null); the icon only if one was
		// set.
		textView.setVisibility(VISIBLE);
		if(hasImage)
			imageView.setVisibility(VISIBLE);
		progressBar.setVisibility(GONE);
	}
}
