/*
 * Opens the web page module and the form module through their launcher rows. It checks the page
 * address, the form's required-field check, and the form's answers reaching the stub server and
 * the local DB. It also checks a form tied to a launcher, which is shown at app start until it has
 * been sent. open() starts the app with AppStart, opens the first launcher row of a module type
 * and builds the screen that row started.
 */
package com.melvovio.app.modules.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.testing.AppStart;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web page and form modules, opened from their launcher rows.
 */
@RunWith(RobolectricTestRunner.class)
public class WebModulesTest {

    @Rule
    public final TestApp app = new TestApp();

    /**
     * Looks the launcher row up by module type id in the local DB that AppStart filled, and casts
     * the screen that row started to a FragmentActivity.
     */
    private FragmentActivity open(String moduletypeid) {
        FragmentActivity launcher = (FragmentActivity) AppStart.start(app);
        LauncherUtil.open(launcher, DB.getFirstObject("launchers", "moduletypeid", moduletypeid).get("id"));
        return (FragmentActivity) AppStart.follow(app);
    }

    @Test
    public void webModuleShowsItsAddress() {
        FragmentActivity screen = open("53");

        // The content fragment's view is the WebView itself, and its shadow reports the last URL
        // it was asked to load.
        WebView page = (WebView) screen.getSupportFragmentManager().findFragmentById(R.id.contentbox1).getView();
        assertEquals("http://127.0.0.1:18080/stream/summit.html?source=app&appid=7855&eventid=5001&lang=en",
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void formRefusesEmptyRequiredFieldsAndSendsTheAnswers() {
        Activity form = open("44");
        ViewGroup fields = (ViewGroup) form.findViewById(R.id.fields);

        // Submitting with every field empty must raise the required-fields alert and leave the two
        // fields in place.
        form.findViewById(R.id.submit).performClick();
        assertEquals(form.getString(R.string.form_required_fields), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, fields.getChildCount());

        ((EditText) fields.getChildAt(0).findViewById(R.id.edittext)).setText("Anna Peeters");
        ((EditText) fields.getChildAt(1).findViewById(R.id.edittext)).setText("anna@naseba.example");
        // The text fields are now filled, but the radio group has no choice yet; the answers are
        // read only after the next submit.
        form.findViewById(R.id.submit).performClick();
        ((RadioGroup) fields.getChildAt(0).findViewById(R.id.group)).getChildAt(1).performClick();
        // The second radio option, stored as "Good" under field 7203, completes the form, and
        // idle() then runs the queued work that sends it.
        form.findViewById(R.id.submit).performClick();
        app.idle();

        // The stub server keeps each submission in _formsubmissions with its answers keyed by
        // field id.
        JsonObject answers = app.server.store.rows("_formsubmissions").get(0).getAsJsonObject("answers");
        assertEquals("Anna Peeters", answers.get("7201").getAsString());
        assertEquals("Good", answers.get("7203").getAsString());
        assertEquals(1, DB.getSize("formsubmission", "formid", "7001"));
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thank you for your feedback!", shadowOf(confirmation).getMessage().toString());
        // Confirming the thank-you dialog must finish the form screen.
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle();
        assertTrue(form.isFinishing());
    }

    @Test
    public void dataCaptureFormComesBeforeTheLauncherUntilItIsSent() {
        // A type 99 launcher at order 0, with form 7001's launcherid pointing at it, makes that
        // form the screen that app start must show first.
        app.server.store.insert("launchers", JsonParser.parseString("{\"id\":\"5899\",\"appid\":\"7855\",\"eventid\":\"5001\","
                + "\"moduletypeid\":\"99\",\"title\":\"Registration\",\"icon\":\"\",\"order_value\":\"0\"}").getAsJsonObject());
        app.server.store.find("forms", "id", "7001").addProperty("launcherid", "5899");

        Activity form = AppStart.start(app);
        assertTrue(((FragmentActivity) form).getSupportFragmentManager().findFragmentById(R.id.contentbox1) instanceof FormFragment);
        ViewGroup fields = (ViewGroup) form.findViewById(R.id.fields);
        ((EditText) fields.getChildAt(0).findViewById(R.id.edittext)).setText("Anna Peeters");
        ((EditText) fields.getChildAt(1).findViewById(R.id.edittext)).setText("anna@naseba.example");
        form.findViewById(R.id.submit).performClick();
        ((RadioGroup) fields.getChildAt(0).findViewById(R.id.group)).getChildAt(0).performClick();
        form.findViewById(R.id.submit).performClick();
        app.idle();

        // Once sent, the form leads on to the Launcher, and a new start then goes straight to the
        // Launcher.
        assertEquals(Launcher.class, AppStart.follow(app).getClass());
        assertEquals(Launcher.class, AppStart.start(app).getClass());
    }
}
