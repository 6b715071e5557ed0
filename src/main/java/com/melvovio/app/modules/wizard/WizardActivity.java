/*
 * Runs a two-page intro pager with a styled action bar, a row of page markers and one button that
 * either moves to the next page or, on the last page, records that the first run is done and hands
 * off to the launcher. onCreate sets the layout and then calls init, which colours the button and
 * builds the action bar and the pager in that order. setupViewpager stores the pager and adapter
 * in fields that next and onPageSelected read later. onPageSelected also restyles the marker row
 * that setupViewpager filled, so the two must keep the same child order.
 */
package com.melvovio.app.modules.wizard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppLauncherUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.naseba7855.R;

public class WizardActivity extends TCActivity implements ViewPager.OnPageChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be in place before init runs, because init and the setup methods look up
        // the button, pager and marker views by id.
        setContentView(R.layout.layout_wizard);
        super.onCreate(savedInstanceState);
        this.init();
    }

    public void init() {
        Button button = (Button) findViewById(R.id.button);
        button.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
        button.setTextColor(LO.getLo("textcolorButtons"));

        setupActionbar();
        setupViewpager();
    }

    public void setupActionbar() {
        final ActionBar ab = getSupportActionBar();

        // A null title drawable selects the composed-image branch, which draws the logo over the
        // navbar background. Any non-null drawable selects the plain coloured bar with a text
        // title instead.
        final Drawable logoImg = LO.getLoDrawable(this, "navbarTitleImage");
        if (logoImg == null) {
            final Bitmap bg = LO.getNavbarBackground(this);
            final int height = bg.getHeight();
            final int width = bg.getWidth();

            // The background is copied onto a new mutable ARGB_8888 bitmap so the logo can be
            // painted on top. The callback captures both the canvas and the result bitmap.
            final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(result);
            canvas.drawBitmap(bg, 0.0f, 0.0f, null);

            // The value of the first appearance row for navbarTitleImage and this app id is what
            // the image loader is asked to fetch.
            final TCObject appearance = DB.getFirstObject("appearance", "controlname = 'navbarTitleImage' AND appid", App.id);

            final FastImageLoader imageLoader = new FastImageLoader(this);
            imageLoader.getBitmap(appearance.get("value"), new FastImageLoader.LoadBitmapListener() {
                @Override
                public void bitmapLoaded(@Nullable Bitmap logo) {
                    if (logo != null) {
                        int lheight = logo.getHeight();
                        // The logo is scaled to the bar's height and keeps its aspect ratio. For
                        // example, with a bar 56 px high and a 200x100 logo, the ratio is 0.56 and
                        // the logo is scaled to 112x56. On a 360 px wide bar, integer division
                        // then places it at x = 124.
                        double ratio = (double) height / lheight;
                        int logoWidth = (int) (logo.getWidth() * ratio);

                        Bitmap scaled = Bitmap.createScaledBitmap(logo, logoWidth, height, true);

                        canvas.drawBitmap(scaled, (canvas.getWidth() - scaled.getWidth()) / 2, 0.0f, null);

                        // The action bar background and hidden title change only when a logo
                        // actually loads. If it comes back null, the bar keeps whatever it had
                        // before.
                        ab.setBackgroundDrawable(new BitmapDrawable(WizardActivity.this.getResources(), result));
                        ab.setDisplayShowTitleEnabled(false);
                    }
                }
            }, this);
        } else {
            // The hex string drops its leading alpha byte when it is eight characters long. For
            // example, 0xFF336699 gives "ff336699", which becomes "336699", so the result fits the
            // HTML colour attribute.
            String title = Integer.toHexString(LO.getLo("navigationColor"));
            if (title.length() == 8) {
                title = title.substring(2);
            }
            // The app name comes from a different module's R class. It is upper-cased and wrapped
            // in a font tag so Html.fromHtml renders it in the navigation colour.
            title = "<font color='#" + title + "'>" + getString(com.telratix.loopdmodules.R.string.app_name).toUpperCase() + "</font>";
            ab.setTitle(Html.fromHtml(title));
            ab.setBackgroundDrawable(new ColorDrawable(LO.getLo("navbarColor")));
            ab.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Both fields are null until setupViewpager runs, which means next and onPageSelected depend
     * on init having completed.
     */
    private ViewPager viewPager;
    private ViewpagerAdapater adapter;

    public void setupViewpager() {
        viewPager = (ViewPager) findViewById(R.id.viewerpager);
        adapter = new ViewpagerAdapater();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);

        LinearLayout markers = (LinearLayout) findViewById(R.id.viewerpager_viewpagerpage);
        markers.removeAllViews();
        // With one page or none, the marker row stays empty, and the loop in onPageSelected then
        // has nothing to update.
        if (adapter.getCount() > 1) {
            // Enkel paginamarkers tonen als er meer als 1 items zijn!
            UI.getColorOverlay(this, R.drawable.viewpager_marker_active, LO.getLo("buttonBackgroundColor"));
            UI.getColorOverlay(this, R.drawable.viewpager_marker_inactive, LO.getLo("buttonBackgroundColor"));
            for (int i = 0; i < adapter.getCount(); i++) {
                ImageView iv = new ImageView(this);
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.leftMargin = 2;
                lp.rightMargin = 2;
                iv.setLayoutParams(lp);
                // Only index 0 starts active, because the pager opens on its first page.
                iv.setBackgroundDrawable(getResources().getDrawable(i == 0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
                markers.addView(iv);
            }
        }
    }

    public void next(View v) {
        // With the adapter's fixed count of 2, index 1 is the last page. That is where the flag is
        // saved and the launcher opened; on earlier pages the pager just advances by one.
        if (viewPager.getCurrentItem() == adapter.getCount() - 1) {
            // Marks the first run as done, so the launcher opens instead of the wizard again.
            getSharedPreferences("first", MODE_PRIVATE).edit().putBoolean("first", false).commit();
            // This activity's own launch intent is passed through to the launcher utility.
            AppLauncherUtil.open(this, getIntent());
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The markers are found again by id. Marker i becomes active exactly when i equals the
        // selected position, and all the others turn inactive.
        LinearLayout markers = (LinearLayout) findViewById(R.id.viewerpager_viewpagerpage);
        int len = markers.getChildCount();
        for (int i = 0; i < len; i++) {
            ImageView iv = (ImageView) markers.getChildAt(i);
            iv.setBackgroundDrawable(getResources().getDrawable(i == position ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
        }

        Button button = (Button) findViewById(R.id.button);
        // The last page shows the platform's OK string in upper case. Every other page shows the
        // fixed label.
        if (position == adapter.getCount() - 1) {
            button.setText(getString(android.R.string.ok).toUpperCase());
        } else {
            button.setText("Pular"); // TODO extract!
        }
    }

    // ##################### ADAPTER ###################

    public class ViewpagerAdapater extends PagerAdapter {
        @Override
        public int getCount() {
            // This constant decides the number of markers, the page that counts as last in next
            // and the button label.
            return 2;
        }

        @Override
        @NonNull
        public Object instantiateItem(View collection, int position) {
            // Each page is a new ImageView with no image set. The view itself is returned as the
            // page key, which is why isViewFromObject compares by identity.
            ViewPager viewPager = (ViewPager) collection;
            ImageView view = new ImageView(WizardActivity.this);
            view.setScaleType(ScaleType.FIT_CENTER);
            viewPager.addView(view);
            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object object) {
            ViewPager viewPager = (ViewPager) collection;
            View view = (View) object;
            viewPager.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            View objectView = (View) object;
            return view == objectView;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Nullable
        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to read back.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }

}
