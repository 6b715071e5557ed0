/*
 * Holds the data of one list row and adapts lists that mix these rows with plain string headers.
 * The adapter keeps the full list in all and the visible one in shown; they start as the same list
 * and diverge only while a filter query is active. Every read, from getCount through getView to
 * the section index, goes through shown, so a filter result changes rows, headers and fast-scroll
 * sections together. getView reuses cells by view type and by the layout tag, and fills text, icon
 * and tags on each bind, so values from a recycled row never remain.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.views.Separator;
import com.melvovio.app.views.Tag;
import com.melvovio.naseba7855.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One row of a list: id, title (text), up to three sub lines, an image url, and extra data
 * (e.g. "childcount:0"). Missing values are "". Premium rows are highlighted.
 */
public class TCListObject {

    public String id = "";
    public String text = "";
    public String sub1 = "";
    public String sub2 = "";
    public String sub3 = "";
    public String img = "";
    public String extra = "";
    /**
     * Not displayed; only read by matches.
     */
    public String search = "";
    public boolean premium;
    /**
     * Tag views put into the cell's tags box on each bind.
     */
    public List<Tag> tags = new ArrayList<>();

    public TCListObject() {
    }

    public TCListObject(String id, String text, String sub1, String sub2, String img) {
        this.id = orEmpty(id);
        this.text = orEmpty(text);
        this.sub1 = orEmpty(sub1);
        this.sub2 = orEmpty(sub2);
        this.img = orEmpty(img);
    }

    public TCListObject(String id, String text, String sub1, String sub2, String img, boolean premium) {
        this(id, text, sub1, sub2, img);
        this.premium = premium;
    }

    /**
     * A row from the values of a database row under the given keys (a null key gives "").
     */
    public TCListObject(TCObject o, String idKey, String textKey, String sub1Key, String sub2Key, String imgKey) {
        // Example: keys "id", "name", null, null, "photo" fill id, text and img, leaving both sub
        // lines "".
        this(value(o, idKey), value(o, textKey), value(o, sub1Key), value(o, sub2Key), value(o, imgKey));
    }

    /**
     * Extra text the list filter also matches.
     */
    public TCListObject setSearch(String search) {
        this.search = orEmpty(search);
        return this;
    }

    public TCListObject setSearch(TCObject o, String... keys) {
        StringBuilder s = new StringBuilder();
        for (String key : keys) {
            s.append(value(o, key)).append(' ');
        }
        // Values joined with spaces. Example: keys "company" and "city" give "Acme Paris"; a null
        // key adds an empty value.
        return setSearch(s.toString().trim());
    }

    public void addTag(Tag tag) {
        tags.add(tag);
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getSub1() {
        return sub1;
    }

    public String getSub2() {
        return sub2;
    }

    public String getSub3() {
        return sub3;
    }

    public String getImg() {
        return img;
    }

    /**
     * The fields are joined with newlines, so a query cannot match across the end of one field and
     * the start of the next. Only text, sub1, sub2 and search are searched, lowercased like the
     * query the filter passes in.
     */
    boolean matches(String query) {
        return (text + "\n" + sub1 + "\n" + sub2 + "\n" + search).toLowerCase(Locale.getDefault()).contains(query);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String value(TCObject o, String key) {
        return key == null ? "" : orEmpty(o.get(key));
    }

    /**
     * Shows TCListObject rows in a cell layout (default cell_tcobject: text, sub1, sub2, icon,
     * initial, tags) and plain strings as section headers. The filter keeps the rows matching
     * the query and the headers of their sections.
     */
    public static class TCListObjectAdapter extends ArrayAdapter<Object> implements SectionIndexer {

        /** As default icon: rows without an image show the initials of their text. */
        public static final int ICON_INITIALS = 1;
        /** As icon type: images are fitted whole (logos) rather than cropped to fill. */
        public static final int ICON_TYPE_FIT = 2;

        /**
         * all refers to the caller's list itself; shown is either that same list or a filter
         * result.
         */
        private final List<Object> all;
        private List<Object> shown;
        private final int defaultIcon;
        private final boolean showIndexer;
        private final FastImageLoader loader;
        private int layout = R.layout.cell_tcobject;
        private int iconType;
        private int iconSize;
        private Filter filter;

        public TCListObjectAdapter(@NonNull Context context, @NonNull List objects) {
            this(context, objects, 0);
        }

        /**
         * defaultIcon for rows without an image: 0 shows no icon, ICON_INITIALS the initials,
         * anything else is a drawable.
         */
        public TCListObjectAdapter(@NonNull Context context, @NonNull List objects, int defaultIcon) {
            this(context, objects, defaultIcon, true);
        }

        @SuppressWarnings("unchecked")
        public TCListObjectAdapter(@NonNull Context context, @NonNull List objects, int defaultIcon, boolean showIndexer) {
            super(context, 0, (List<Object>) objects);
            // The raw list is cast unchecked; it may hold TCListObject rows and anything else,
            // which shows as a header.
            this.all = (List<Object>) objects;
            this.shown = all;
            this.defaultIcon = defaultIcon;
            this.showIndexer = showIndexer;
            this.loader = new FastImageLoader(context);
        }

        public void setLayout(int layout) {
            this.layout = layout;
        }

        public void setIconType(int iconType) {
            this.iconType = iconType;
        }

        /**
         * Icon width and height in dp.
         */
        public void setIconSize(int iconSize) {
            this.iconSize = iconSize;
        }

        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id follows the filter result, not the row.
            return position;
        }

        @Override
        public void remove(Object object) {
            // Under a filter, shown is a separate list and needs the row removed too; unfiltered,
            // shown is all and super.remove alone covers it.
            if (shown != all) {
                shown.remove(object);
            }
            super.remove(object);
        }

        @Override
        public int getViewTypeCount() {
            // Headers use type 0 and rows type 1, so a header never gets a row cell to reuse.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position) instanceof String ? 0 : 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Needed so the list asks isEnabled, which makes headers unclickable.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return !(getItem(position) instanceof String);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Object item = getItem(position);
            if (!(item instanceof TCListObject)) {
                if (convertView instanceof Separator) {
                    ((Separator) convertView).setText(String.valueOf(item));
                    return convertView;
                }
                return new Separator(getContext(), String.valueOf(item));
            }
            TCListObject tlo = (TCListObject) item;
            View v = convertView;
            // The tag records which layout inflated the cell; after setLayout, cells from the old
            // layout are inflated anew rather than reused.
            if (v == null || !Integer.valueOf(layout).equals(v.getTag())) {
                v = LayoutInflater.from(getContext()).inflate(layout, parent, false);
                v.setTag(layout);
            }

            int textColor = LO.getLo(tlo.premium ? "premiumCellTextColor" : "textcolor");
            v.setBackgroundColor(tlo.premium ? LO.getLo("premiumCellBgColor") : Color.TRANSPARENT);
            setText(v, R.id.text, tlo.text, textColor);
            setText(v, R.id.sub1, tlo.sub1, textColor);
            setText(v, R.id.sub2, tlo.sub2, textColor);
            setText(v, R.id.sub3, tlo.sub3, textColor);
            showIcon(v, tlo);

            ViewGroup tagBox = (ViewGroup) v.findViewById(R.id.tags);
            if (tagBox != null) {
                tagBox.removeAllViews();
                for (Tag tag : tlo.tags) {
                    // A tag view can have only one parent, and the framework throws when adding
                    // one that still has a parent, so it is taken out of whichever cell showed it
                    // last.
                    if (tag.getParent() != null) {
                        ((ViewGroup) tag.getParent()).removeView(tag);
                    }
                    tagBox.addView(tag);
                }
                // The box is hidden when the row has no tags, so it takes no space.
                tagBox.setVisibility(tlo.tags.isEmpty() ? View.GONE : View.VISIBLE);
            }
            if (v instanceof ViewGroup) {
                UI.setFont((ViewGroup) v);
            }
            return v;
        }

        private void showIcon(View v, TCListObject tlo) {
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            TextView initial = (TextView) v.findViewById(R.id.initial);
            if (initial != null) {
                // Hidden first so a recycled cell doesn't keep the initials of an earlier row.
                initial.setVisibility(View.GONE);
            }
            if (icon == null) {
                return;
            }
            // Zero or less keeps the sizes set in the layout; otherwise the icon and initials
            // views both become iconSize dp square.
            if (iconSize > 0) {
                int px = UI.dpToPx(iconSize);
                for (View view : new View[]{icon, initial}) {
                    if (view != null) {
                        view.getLayoutParams().width = px;
                        view.getLayoutParams().height = px;
                    }
                }
            }
            icon.setScaleType(iconType == ICON_TYPE_FIT ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            // Cleared before loading so a recycled cell does not show the previous row's image
            // while the new one loads.
            icon.setImageDrawable(null);
            icon.setVisibility(View.VISIBLE);
            if (!tlo.img.isEmpty()) {
                loader.DisplayImage(tlo.img, icon);
            } else if (defaultIcon == ICON_INITIALS && initial != null) {
                icon.setVisibility(View.GONE);
                // The name's initials; a last name kept in sub1 adds its letter.
                initial.setText(StringUtil.getInitials(tlo.text, tlo.sub1));
                initial.setVisibility(View.VISIBLE);
            } else if (defaultIcon == 0 || defaultIcon == ICON_INITIALS) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setImageResource(defaultIcon);
            }
        }

        private static void setText(View v, int id, String text, int color) {
            TextView tv = (TextView) v.findViewById(id);
            if (tv != null) {
                tv.setText(text);
                tv.setTextColor(color);
                // Empty sub lines are hidden; the title view stays visible even when its text is
                // empty.
                tv.setVisibility(text.isEmpty() && id != R.id.text ? View.GONE : View.VISIBLE);
            }
        }

        @NonNull
        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                        List<Object> result = new ArrayList<>();
                        if (query.isEmpty()) {
                            // An empty query shows the full list itself, so remove acts on the
                            // same list again.
                            result = all;
                        } else {
                            String header = null;
                            // Reads a copy of all, since the filtering runs off the UI thread
                            // while the list can still change.
                            for (Object o : new ArrayList<>(all)) {
                                if (!(o instanceof TCListObject)) {
                                    // Remembers the latest header, and a header only goes into the
                                    // result along with a matching row. Example: [A, Anna, Ari, B,
                                    // Bob] with query "bo" gives [B, Bob]; with "ari" it gives [A,
                                    // Ari].
                                    header = String.valueOf(o);
                                } else if (((TCListObject) o).matches(query)) {
                                    // A section's header comes along with its first match.
                                    if (header != null) {
                                        result.add(header);
                                        header = null;
                                    }
                                    result.add(o);
                                }
                            }
                        }
                        FilterResults results = new FilterResults();
                        results.values = result;
                        results.count = result.size();
                        return results;
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // Runs on the UI thread, so shown is swapped only there.
                        shown = (List<Object>) results.values;
                        notifyDataSetChanged();
                    }
                };
            }
            return filter;
        }

        @Override
        public Object[] getSections() {
            List<Object> sections = new ArrayList<>();
            // With the indexer off the list shows no sections, though the position lookups below
            // still work.
            if (showIndexer) {
                for (Object o : shown) {
                    if (o instanceof String) {
                        sections.add(o);
                    }
                }
            }
            return sections.toArray();
        }

        @Override
        public int getPositionForSection(int section) {
            int found = -1;
            for (int i = 0; i < shown.size(); i++) {
                // Counts headers until the requested one. Example: shown [A, Anna, B, Bob],
                // section 1 gives index 2; a section past the end gives 0.
                if (shown.get(i) instanceof String && ++found == section) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            int section = -1;
            // Counts headers up to and including position. Example: in [A, Anna, B, Bob], position
            // 3 is in section 1; rows above the first header count as section 0.
            for (int i = 0; i <= position && i < shown.size(); i++) {
                if (shown.get(i) instanceof String) {
                    section++;
                }
            }
            return Math.max(section, 0);
        }
    }
}
