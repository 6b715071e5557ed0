package com.melvovio.app.testing;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.attendees.util.MatchUtil;
import com.melvovio.app.modules.pubnub.PubnubUtil;
import com.melvovio.app.service.UpdateService;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.stubs.ApiServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test setup, as a JUnit rule: starts the stand-in API server (fresh store), the app's
 * ProcessLifecycleOwner, grants location/camera/storage, and resets the static state (TCApplication's
 * instance and PubNub client, so also the DB handle; PubnubUtil's flags, MatchUtil's preferences,
 * FileProvider's roots; Event, App.id after each test). The activities a test opened are closed after
 * it, as the system would. Usage:
 *
 * <pre>
 * &#64;RunWith(RobolectricTestRunner.class)
 * public class NotesTest {
 *     &#64;Rule public final TestApp app = new TestApp();
 *
 *     &#64;Test public void addsNote() {
 *         app.loadApp();                                    // getApp + getEvent through UpdateService
 *         app.enterEvent();                                 // Event id as the launcher sets it
 *         BaseActivity screen = app.openScreen(Navigation.NOTES_LIST, null);  // as Navigation.open
 *         ...                                               // click; then app.idle() runs AsyncTasks
 *         app.waitFor(() -> DB.getSize("note") == 1);        // for work on plain threads
 *         app.server.store.where("note", "eventid", TestApp.EVENT_ID) ...
 *     }
 * }
 * </pre>
 */
public class TestApp extends ExternalResource {

    public static final String EVENT_ID = "5001";

    public ApiServer server;
    public Application context;

    /**
     * AsyncTasks run here one after another (as AsyncTask.execute does), so idle() can tell when
     * they are done.
     */
    private final ThreadPoolExecutor tasks = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /** The activities the test opened, the latest first. */
    private final Deque<ActivityController<?>> opened = new ArrayDeque<>();

    @Override
    protected void before() throws Exception {
        server = ApiServer.start();
        context = RuntimeEnvironment.getApplication();
        resetApplicationStatics();
        startProcessLifecycle();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @Override
    protected void after() {
        try {
            // As the system would: the screens close and the work they started ends with the test
            while (!opened.isEmpty()) {
                opened.pop().close();
            }
            idle();
        } finally {
            tasks.shutdownNow();
            Event.getInstance().clear();
            App.id = "7855";
        }
    }

    /**
     * Loads the app and its one event from the server the way the splash screen does (UpdateService:
     * getApp, getEvent, AppParser) and waits for its "<package>.update" broadcast.
     */
    public void loadApp() {
        int sent = shadowOf(context).getBroadcastIntents().size();
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(context).getBroadcastIntents().size() > sent);
        idle();
    }

    /**
     * Makes the seed event the current one, as the event launcher does.
     */
    public void enterEvent() {
        Event.getInstance().setId(context, EVENT_ID);
    }

    /**
     * Opens a screen as Navigation.open does on a phone: BaseActivity with the extras plus "clazz"
     * (a Navigation constant) and "title"; then waits until it is idle.
     */
    public BaseActivity openScreen(String clazz, Bundle extras) {
        Intent intent = new Intent(context, BaseActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("clazz", clazz);
        intent.putExtra("title", "");
        return build(BaseActivity.class, intent).get();
    }

    /**
     * Starts the activity as the system does (created, started, resumed, visible), waits until it is
     * idle, and closes it after the test.
     */
    public <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.push(controller);
        idle();
        return controller;
    }

    /** As build, for the activity the intent names. */
    public ActivityController<? extends Activity> build(Intent intent) {
        try {
            return build(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the activity that the given one started last (e.g. a launcher tile's screen), and
     * waits until it is idle; null when it started none.
     */
    public Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : build(next).get();
    }

    /**
     * Runs the main looper and waits until no AsyncTask is running or queued and the main looper
     * has nothing due.
     */
    public void idle() {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            sleep();
        } while (System.currentTimeMillis() < end);
        fail("background tasks still running after 20 s");
    }

    /**
     * Runs the main looper until the condition holds (for work on plain threads), at most 20 s.
     */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 20 s");
            }
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Robolectric keeps statics between tests but makes a new Application each time: give the one
     * ProcessLifecycleOwner a fresh state, observe it again with this test's TCApplication (which
     * registered with the old state in onCreate) and run its initializer as the manifest does.
     */
    private void startProcessLifecycle() throws ReflectiveOperationException {
        Object owner = ProcessLifecycleOwner.get();
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
        set(owner, "mRegistry", new LifecycleRegistry(ProcessLifecycleOwner.get()));
        Field initialized = Class.forName("android.arch.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.melvovio.naseba7855.lifecycle-trojan");
        ProcessLifecycleOwner.get().getLifecycle().addObserver((LifecycleObserver) context);
    }

    /**
     * TCApplication keeps the first Application it saw and one PubNub client per event in statics:
     * point them at this test's Application (the DB handle follows it in DB.openDataBase). Other
     * statics that outlive an Application start as in a new process.
     */
    private void resetApplicationStatics() throws ReflectiveOperationException {
        if (TCApplication.getPubNub() != null) {
            TCApplication.getPubNub().destroy();
        }
        set(TCApplication.class, null, "mApplication", context instanceof TCApplication ? context : null);
        set(TCApplication.class, null, "pubNub", null);
        set(TCApplication.class, null, "pubNubEventId", "");
        set(TCApplication.class, null, "sCurrentActivity", null);
        set(TCApplication.class, null, "sIsActivityVisible", false);
        // A new Application has its own data folder: FileProvider must read its roots again.
        set(FileProvider.class, null, "sCache", new HashMap<>());
        PubnubUtil.currentConversationId = null;
        set(PubnubUtil.class, null, "historyTaskRunning", false);
        set(MatchUtil.class, null, "instance", null);
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        set(target.getClass(), target, name, value);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
