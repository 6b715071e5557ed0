package com.melvovio.stubs;

import com.melvovio.app.testing.AppStart;
import com.melvovio.app.testing.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: runs the stand-in server, starts the app from SplashPicker under Robolectric
 * (the app's manifest and TCApplication) up to its first screen and prints what that screen shows.
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Pcontainer]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void start() {
        System.out.println(AppStart.describe(AppStart.start(app)));
    }
}
