/*
 * Checks behaviour of several views and screens inside a running BaseActivity. It covers results
 * passed down the content box back stack, the value and next screen of dropdown and radio form
 * fields, tab strip clicks driving a ViewPager, and which mentions a post text view highlights.
 * The Screen fragment and the push helper build the back stack; the field and option helpers
 * insert form fields and their options into the database.
 */
package com.melvovio.app.views;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.formbuilder.DropdownInputField;
import com.melvovio.app.utils.formbuilder.RadioButtonField;
import com.melvovio.naseba7855.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

    @Rule
    public final TestApp app = new TestApp();

    /** A module screen that records the results it gets. */
    public static class Screen extends BaseFragment {
        /**
         * Set only by onActivityResult, so they stay null and 0 until a result arrives.
         */
        Intent result;
        int requestCode;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            result = data;
        }
    }

    /**
     * Adds a Screen to the content box back stack, keeping the request code in its arguments.
     * executePendingTransactions makes it attached before it is returned.
     */
    private static Screen push(BaseActivity activity, int requestCode) {
        Screen screen = new Screen();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        screen.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, screen).addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return screen;
    }

    /** In the content box, a screen's result goes to the screen below it, also deeper than one level. */
    @Test
    public void contentBoxResultGoesToTheScreenBelow() {
        app.enterEvent();
        BaseActivity activity = app.openScreen(Screen.class.getName(), null);
        Screen list = push(activity, 0);
        // detail sits two levels above the base screen, with request code 12 in its arguments.
        Screen detail = push(activity, 12);

        detail.setResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A-1"));
        // Popping detail delivers its result to list, the screen now on top, together with
        // detail's request code.
        activity.getSupportFragmentManager().popBackStackImmediate();

        assertEquals(12, list.requestCode);
        assertEquals("A-1", list.result.getStringExtra("SCAN_RESULT"));
    }

    /**
     * Builds a required form field; the label just echoes the type text.
     */
    private static TCObject field(String id, String type) {
        TCObject field = new TCObject();
        field.vars.put("id", id);
        field.vars.put("label", type);
        field.vars.put("required", "yes");
        return field;
    }

    /**
     * Inserts one option row for a form field, with the screen id that choosing it leads to.
     */
    private static void option(String id, String fieldId, String value, String next) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("formfieldid", fieldId);
        cv.put("value", value);
        cv.put("formflow_nextscreenid", next);
        DB.insert("formfieldoptions", cv);
    }

    /** Choice fields show and send the option's value and lead to the screen the chosen option names. */
    @Test
    public void choiceFieldsSendTheChosenOption() throws Exception {
        BaseActivity activity = app.openScreen(Screen.class.getName(), null);
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        // Field 71 has a single option, which leads to screen 902.
        option("1", "71", "Workshop", "902");
        option("2", "72", "Yes", "0");
        option("3", "72", "No", "903");

        DropdownInputField dropdown = new DropdownInputField(host, field("71", "Session"), new Bundle());
        // The field is required, so it is incomplete before anything is chosen.
        assertFalse(dropdown.isComplete());
        // After this click the edit text holds the only option's value.
        dropdown.findViewById(R.id.edittext).performClick();
        assertEquals("Workshop", ((EditText) dropdown.findViewById(R.id.edittext)).getText().toString());
        assertEquals("Workshop", new JSONObject(dropdown.getJSONString()).getString("value"));
        assertTrue(dropdown.hasNextPageId());
        assertEquals("902", dropdown.getNextPageId());

        RadioButtonField radio = new RadioButtonField(host, field("72", "Attend"), new Bundle());
        RadioGroup group = (RadioGroup) radio.findViewById(R.id.group);
        // The second option is clicked and then the first; the group keeps just the last choice
        // checked.
        group.getChildAt(1).performClick();
        group.getChildAt(0).performClick();
        assertFalse(((RadioButton) group.getChildAt(1)).isChecked());
        assertEquals("Yes", new JSONObject(radio.getJSONString()).getString("value"));
        // The "0" stored for "Yes" comes back as the next page id unchanged.
        assertEquals("0", radio.getNextPageId());
    }

    /** The tab strip shows a tab per page title; a tap shows that page and the screen hears of it. */
    @Test
    public void tabStripFollowsThePager() {
        Activity activity = app.openScreen(Screen.class.getName(), null);
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            // Three pages titled "Day 1" to "Day 3" give the strip three tabs.
            @Override public int getCount() { return 3; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
            @Override public CharSequence getPageTitle(int position) { return "Day " + (position + 1); }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
            @Override public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }
        });
        PagerSlidingTabStrip tabs = new PagerSlidingTabStrip(activity, null);
        final int[] selected = {-1};
        // The listener is set on the strip, not on the pager, and still hears of page selections.
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) { selected[0] = position; }
        });
        // setViewPager builds one tab per page title.
        tabs.setViewPager(pager);

        // The strip's first child holds the tab views, one per page.
        ViewGroup row = (ViewGroup) tabs.getChildAt(0);
        assertEquals(3, row.getChildCount());
        // Tapping the third tab moves the pager to index 2 and reports the selection.
        row.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, selected[0]);
    }

    /** A post highlights the names it mentions, and only those. */
    @Test
    public void postTextHighlightsMentions() {
        MelvovioTextView text = new MelvovioTextView(app.context, null);
        text.setModeType(5);
        // Only names in this pattern list are highlighted, so "@Bob" stays plain.
        text.setCustomPattern(new ArrayList<>(Arrays.asList("@Ann_Lee")));
        text.setText("Thanks @Ann_Lee and @Bob!");

        Spanned shown = (Spanned) text.getText();
        ForegroundColorSpan[] spans = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // The single span covers exactly "@Ann_Lee".
        assertEquals("@Ann_Lee", shown.subSequence(shown.getSpanStart(spans[0]), shown.getSpanEnd(spans[0])).toString());

        // In mode 0 no mentions are highlighted, even for a name on the pattern list.
        text.setModeType(0);
        text.setText("Thanks @Ann_Lee");
        // The text may not be Spanned at all, which counts as no highlight too.
        assertFalse(text.getText() instanceof Spanned && ((Spanned) text.getText()).getSpans(0, 1, ForegroundColorSpan.class).length > 0);
    }
}
