package com.melvovio.app.utils;

import android.content.Context;
import android.database.Cursor;

import com.melvovio.app.utils.database.DB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local picture files attached to an item (e.g. a note), listed in the "image" table by
 * tableName/tableId with the file path in url.
 */
public class ImageDB {

    public static List<File> getImage(Context context, String type, String id) {
        List<File> images = new ArrayList<>();
        Cursor c = DB.getDatabase().rawQuery("SELECT url FROM image WHERE tableName = ? AND tableId = ?", new String[]{type, id});
        while (c.moveToNext()) {
            images.add(new File(c.getString(0)));
        }
        c.close();
        return images;
    }

    /**
     * Forgets the item's pictures; the files themselves are left to the caller.
     */
    public static void removeImage(Context context, String type, String id) {
        DB.getDatabase().delete("image", "tableName = ? AND tableId = ?", new String[]{type, id});
    }
}
