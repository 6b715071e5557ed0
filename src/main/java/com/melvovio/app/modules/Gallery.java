/*
 * Shows a full screen, swipeable viewer of pictures. onCreate splits the "urls" extra into a list.
 * A ViewPager adapter reads that list, making one ImageView per page and filling it through a
 * single FastImageLoader. Pages leave the container when the pager destroys them, and the close
 * button finishes the activity.
 */
package com.melvovio.app.modules;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Full screen picture viewer. The extra "urls" holds one picture url or several separated by
 * commas (a slideshow to swipe through); "showClose" shows a button that closes the viewer.
 */
public class Gallery extends TCActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);

        final List<String> urls = new ArrayList<>();
        String extra = getIntent().getStringExtra("urls");
        if (extra != null) {
            // Blank pieces are dropped and the rest are trimmed, so "a.jpg, ,b.jpg " gives two
            // pages, a.jpg and b.jpg. A missing extra gives zero pages.
            for (String url : extra.split(",")) {
                if (!url.trim().isEmpty()) {
                    urls.add(url.trim());
                }
            }
        }

        // One loader serves every page the adapter creates.
        final FastImageLoader loader = new FastImageLoader(this);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView, so a plain identity check is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(Gallery.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The view is attached before its image starts loading, so the page shows at once
                // and fills in later.
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                loader.DisplayImage(urls.get(position), image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The pager calls this for pages beyond its offscreen limit; removing the
                // ImageView is the only cleanup a page needs.
                container.removeView((View) object);
            }
        });

        View close = findViewById(R.id.iv_close);
        // The button is hidden unless the caller asks for it.
        close.setVisibility(getIntent().getBooleanExtra("showClose", false) ? View.VISIBLE : View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
