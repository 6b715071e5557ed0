package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.Cell;
import com.melvovio.naseba7855.R;

/**
 * Look-and-feel helpers: the appearance colours and font on views, detail cells, and the bars the
 * screens show.
 */
public class UI {

    private static final String LOADING_BAR = "ui_loading_bar";

    /**
     * Tints the drawable's shared state in place, so every drawable of this resource takes the
     * colour (some callers only call this for that effect), and returns it.
     */
    public static Drawable getColorOverlay(Context context, int drawableRes, int color) {
        return getColorOverlay(ContextCompat.getDrawable(context, drawableRes), color);
    }

    public static Drawable getColorOverlay(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }

    /**
     * A fresh background for a clickable cell: clear, with the navbar colour while pressed.
     */
    public static Drawable getBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(LO.getLo("navbarColor")));
        background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return background;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Sets the font family the appearance names under "font" (e.g. "sans-serif-light"); without
     * one the view keeps its font.
     */
    public static void setFont(TextView textView) {
        Typeface typeface = appearanceTypeface();
        if (typeface != null) {
            setFont(textView, typeface);
        }
    }

    public static void setFont(ViewGroup group) {
        Typeface typeface = appearanceTypeface();
        if (typeface != null) {
            setFont(group, typeface);
        }
    }

    private static void setFont(View view, Typeface typeface) {
        if (view instanceof TextView) {
            Typeface current = ((TextView) view).getTypeface();
            ((TextView) view).setTypeface(typeface, current == null ? Typeface.NORMAL : current.getStyle());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setFont(group.getChildAt(i), typeface);
            }
        }
    }

    private static Typeface appearanceTypeface() {
        String family = LO.getLoValue("font");
        return family == null || family.isEmpty() ? null : Typeface.create(family, Typeface.NORMAL);
    }

    public static void setText(int viewId, String text, View root) {
        ((TextView) root.findViewById(viewId)).setText(text);
    }

    public static void setTextColor(int viewId, int color, View root) {
        ((TextView) root.findViewById(viewId)).setTextColor(color);
    }

    public static void hide(int viewId, View root) {
        root.findViewById(viewId).setVisibility(View.GONE);
    }

    /**
     * The toolbar in the navbar background, its title in the navigation colour.
     */
    public static void setActionBar(AppCompatActivity activity) {
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), LO.getNavbarBackground(activity)));
        }
        View toolbar = activity.findViewById(R.id.colouredtoolbar);
        if (toolbar instanceof Toolbar) {
            ((Toolbar) toolbar).setTitleTextColor(LO.getLo("navigationColor"));
        }
    }

    /**
     * Colours the splash's loading bar (R.id.splash_loading_bar) in the navbar colour.
     */
    public static void setSplashLoadingBarColors(Activity activity) {
        View bar = activity.findViewById(R.id.splash_loading_bar);
        if (bar instanceof ProgressBar) {
            ((ProgressBar) bar).getIndeterminateDrawable().mutate().setColorFilter(LO.getLo("navbarColor"), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A bar with the text along the bottom of the screen, until hideLoadingBar.
     */
    public static void showLoadingBar(Activity activity, String text, int color) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        TextView bar = (TextView) content.findViewWithTag(LOADING_BAR);
        if (bar == null) {
            bar = new TextView(activity);
            bar.setTag(LOADING_BAR);
            bar.setGravity(Gravity.CENTER);
            bar.setTextColor(Color.WHITE);
            bar.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));
            content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        bar.setText(text);
        bar.setBackgroundColor(color);
        bar.setVisibility(View.VISIBLE);
    }

    public static void hideLoadingBar(Activity activity) {
        View bar = activity.findViewById(android.R.id.content).findViewWithTag(LOADING_BAR);
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * A round button in the navbar colour; its icon is tinted in the navigation colour on a white
     * navbar.
     */
    public static void tidyUpImageButton(Fragment fragment, int viewId, int drawableRes, View.OnClickListener listener) {
        ImageButton button = (ImageButton) fragment.getView().findViewById(viewId);
        int navbarColor = LO.getLo("navbarColor");
        ShapeDrawable background = new ShapeDrawable(new OvalShape());
        background.getPaint().setColor(navbarColor);
        button.setBackgroundDrawable(background);
        if (navbarColor == Color.WHITE) {
            button.setImageDrawable(getColorOverlay(fragment.getContext(), drawableRes, LO.getLo("navigationColor")));
        } else {
            button.setImageResource(drawableRes);
        }
        button.setOnClickListener(listener);
    }

    /**
     * Appends a cell to the cell list (R.id.container) of a detail screen.
     */
    public static Cell addCell(View parent, CharSequence text) {
        Cell cell = addCell(parent, text == null ? null : text.toString(), null, null);
        cell.tv.setText(text);
        return cell;
    }

    public static Cell addCell(View parent, String text, View.OnClickListener listener, Drawable icon) {
        Cell cell = new Cell(parent.getContext(), text, icon);
        if (listener != null) {
            cell.setOnClickListener(listener);
        }
        ((ViewGroup) parent.findViewById(R.id.container)).addView(cell);
        return cell;
    }

    /**
     * A cell as a full-width card on the screen's background, 1dp apart.
     */
    public static Cell addNewCell(View parent, String text, View.OnClickListener listener, Drawable icon) {
        Cell cell = addCell(parent, text, listener, icon);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dpToPx(1);
        cell.setLayoutParams(params);
        cell.setBackgroundColor(Color.WHITE);
        return cell;
    }

    /**
     * A cell per "metavalues" row of the item (parentType = table, parentId = id).
     */
    public static void AddMetaData(Fragment fragment, String table, String id, View root) {
        addMetaCells(root, DB.getDatabase().rawQuery("SELECT name, value FROM metavalues WHERE parentType = ? AND parentId = ? ORDER BY sortorder + 0",
                new String[]{table, id}), false);
    }

    /**
     * A cell per row of a meta value table (name, value, sortorder) whose fkColumn is id. Rows
     * without a value are shown only with showEmpty.
     */
    public static void AddMetaData2017(Fragment fragment, String metaTable, String fkColumn, String id, View root, boolean showEmpty) {
        addMetaCells(root, DB.getDatabase().rawQuery("SELECT name, value FROM " + metaTable + " WHERE " + fkColumn + " = ? ORDER BY sortorder + 0",
                new String[]{id}), showEmpty);
    }

    public static void AddRegistrantMetaData(Fragment fragment, String registrantId, View root) {
        AddMetaData2017(fragment, "registrantmetavalue", "registrantid", registrantId, root, false);
    }

    private static void addMetaCells(View root, Cursor c, boolean showEmpty) {
        while (c.moveToNext()) {
            String name = c.getString(0) == null ? "" : c.getString(0);
            String value = c.getString(1) == null ? "" : c.getString(1);
            if (value.isEmpty() && !showEmpty) {
                continue;
            }
            // The name in bold above its value.
            SpannableStringBuilder text = new SpannableStringBuilder(name);
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append("\n").append(value);
            addCell(root, text);
        }
        c.close();
    }
}
