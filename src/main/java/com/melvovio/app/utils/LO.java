package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;

import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;

import java.io.File;

/**
 * Layout options: the appearance (colours as hex without "#", images as URLs) that the server sets
 * per app (table appearance) and per event (table eventappearance), by control name. The event's
 * value wins over the app's.
 */
public class LO {

    /** Colour of a control that has no appearance value (readable under dark and light text). */
    private static final int NO_COLOR = Color.GRAY;

    @Nullable
    private static String value(String key, String appid, @Nullable String eventid) {
        TCObject row = new TCObject();
        if (eventid != null) {
            row = DB.getFirstObject("eventappearance", "controlname = ? AND eventid = ?", new String[]{key, eventid});
        }
        if (!row.has("value") && appid != null) {
            row = DB.getFirstObject("appearance", "controlname = ? AND appid = ?", new String[]{key, appid});
        }
        return row.has("value") ? row.get("value") : null;
    }

    public static int getLo(String key) {
        return getLo(key, App.id, Event.getInstance().getId());
    }

    public static int getLo(String key, String appid, @Nullable String eventid) {
        String value = value(key, appid, eventid);
        if (value == null) {
            return NO_COLOR;
        }
        try {
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return NO_COLOR;
        }
    }

    /**
     * The raw value (a colour in hex without "#"), or null.
     */
    @Nullable
    public static String getLoValue(String key) {
        String value = value(key, App.id, Event.getInstance().getId());
        return value != null && value.startsWith("#") ? value.substring(1) : value;
    }

    @Nullable
    public static String getLoUrl(String key) {
        return getLoUrl(key, App.id, Event.getInstance().getId());
    }

    @Nullable
    public static String getLoUrl(String key, String appid, @Nullable String eventid) {
        return value(key, appid, eventid);
    }

    /**
     * The image of the control once it is downloaded (FastImageLoader's cache), else null.
     */
    @Nullable
    public static Drawable getLoDrawable(@NonNull Context context, String key) {
        String url = getLoUrl(key);
        if (url == null) {
            return null;
        }
        File file = new File(new FastImageLoader(context).getPath(url));
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * An action-bar-sized bitmap in the navbar colour.
     */
    @NonNull
    public static Bitmap getNavbarBackground(@NonNull Context context) {
        TypedValue tv = new TypedValue();
        int height = 0;
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            height = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        if (height == 0) {
            height = Converter.convertDpToPixel(48, context);
        }
        Bitmap bitmap = Bitmap.createBitmap(context.getResources().getDisplayMetrics().widthPixels, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(getLo("navbarColor"));
        return bitmap;
    }
}
