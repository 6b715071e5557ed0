/*
 * Binds a list of objects to rows inflated from a given layout, filling up to four text fields and
 * an optional icon from each TCListObject entry. getView reuses the row view it is passed, looks
 * up its child views, and hands image loading to one FastImageLoader shared by all rows. Entries
 * of any other type become a bare View.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.utils.images.FastImageLoader;

import java.util.List;

public class ThumbsAdapter extends BaseAdapter {

	private Context context;
	private int layout;
	private List<Object> content;
    /**
     * One loader per adapter, created in the constructor and used for every row's icon.
     */
    private FastImageLoader imageLoader;

	public ThumbsAdapter(Context context, List<Object> content, int layout) {
		this.context = context;
		this.content = content;
		this.layout = layout;
        imageLoader = new FastImageLoader(context);
	}

	@Override
	public int getCount() {
		return content.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// A bare View is the placeholder returned for non-TCListObject entries, so the layout is
		// inflated again instead of reusing it as a row.
		if (v == null || v.getClass() == View.class) {
			LayoutInflater li = LayoutInflater.from(context);
			v = li.inflate(layout, null);
		}
        // A lookup returns null when the layout lacks that id; setText and the icon check below
        // skip missing views.
        TextView text = (TextView) v.findViewById(R.id.text);
        TextView sub1 = (TextView) v.findViewById(com.melvovio.naseba7855.R.id.sub1);
        TextView sub2 = (TextView) v.findViewById(com.melvovio.naseba7855.R.id.sub2);
        TextView sub3 = (TextView) v.findViewById(com.melvovio.naseba7855.R.id.sub3);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);

        Object object = content.get(position);
        if (object instanceof TCListObject) {
            TCListObject tcListObject = (TCListObject) object;

            setText(text, tcListObject.getText());
            setText(sub1, tcListObject.getSub1());
            setText(sub2, tcListObject.getSub2());
            setText(sub3, tcListObject.getSub3());

            if (icon != null) {
                // Clearing first stops a recycled row from showing the previous entry's image
                // while the new one loads, or after the icon is hidden.
                icon.setImageDrawable(null);
                if (tcListObject.getImg() == null) {
                    icon.setVisibility(View.GONE);
                } else {
                    icon.setVisibility(View.VISIBLE);
                    imageLoader.DisplayImage(tcListObject.getImg(), icon);
                }
            }
        } else {
            // Entries that are not TCListObject render as an empty View; the layout is inflated
            // again if it comes back as v.
            v = new View(context);
        }

		return v;
	}

    private void setText(@Nullable TextView textView, @Nullable String content) {
        if (textView != null) {
            // A null string hides the field, so a row that only sets text and sub1 collapses sub2
            // and sub3.
            if(content == null) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(content);
            }
        }
	}

}
