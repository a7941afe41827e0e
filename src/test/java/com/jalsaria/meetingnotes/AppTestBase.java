/*
 * Base for the app's Robolectric tests. It starts one stub server per test class and resets the
 * app's session before each test. Its helpers pump the main looper until a condition holds, read
 * toasts and dialogs, create users on the server, start activities and follow their start intents,
 * and save pictures of windows. The server's user map is shared across sandboxes, so creating
 * numbers and users locks on the server object.
 */
package com.jalsaria.meetingnotes;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jalsaria.meetingnotes.base.BaseApplication;
import com.jalsaria.meetingnotes.entity.UserData;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs each test against the stub server of stubs/server, as a user on this machine would.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

    /**
     * Set once per class by startServer; subclasses read it to inspect and change users, captchas
     * and update settings.
     */
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @Before
    public void clearSession() {
        // BaseApplication keeps the session in static fields, so each test resets them and starts
        // logged out with zero totalTime.
        BaseApplication.token = null;
        BaseApplication.userinfo = null;
        BaseApplication.totalTime = 0;
    }

    /**Runs the main looper until the condition holds (work on other threads posts back to it).*/
    public static void waitFor(BooleanSupplier condition) {
        // The budget is 20 seconds. Each pass idles the main looper, checks the condition, and
        // sleeps 20 ms so background threads can progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // The test fails only after a pass that still finds the condition false past the
            // deadline.
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**Text of the latest toast, plain or utilcode's custom one.*/
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // A toast with its own view keeps its text in that view's android.R.id.message TextView; a
        // plain toast's text comes from the shadow.
        if (toast.getView() != null) {
            return ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    public static void waitForToast(String text) {
        waitFor(() -> text.equals(toast()));
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**A phone number no user has (tests in other sandboxes share the server).*/
    public static String newMobile() {
        // Holding the server lock covers both the check here and the insert that loggedInUser
        // makes under the same lock.
        synchronized (server) {
            String mobile;
            do {
                // The number is 139 followed by 8 zero-padded random digits, for example
                // 13900012345, so it always has 11 digits.
                mobile = String.format("139%08d", new Random().nextInt(100000000));
            } while (server.users.containsKey(mobile));
            return mobile;
        }
    }

    /**A registered user made on the server, logged in as the app keeps it.*/
    public static StubServer.User loggedInUser() {
        StubServer.User user;
        synchronized (server) {
            user = new StubServer.User();
            // The new id is one above the highest existing id, or 1001 on an empty server.
            user.id = server.users.values().stream().mapToInt(u -> u.id).max().orElse(1000) + 1;
            user.mobile = newMobile();
            user.nickname = "用户" + user.id;
            user.username = user.mobile;
            user.invitation_code = "T" + user.id;
            user.token = UUID.randomUUID().toString();
            server.users.put(user.mobile, user);
        }
        // Setting the token and userinfo is what makes the app treat this user as logged in.
        BaseApplication.token = user.token;
        // Round-tripping through JSON copies the matching fields into the app's UserInfo type.
        BaseApplication.userinfo = new Gson().fromJson(new Gson().toJson(user), UserData.UserInfo.class);
        return user;
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent.setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), type)).setup();
        return controller.get();
    }

    /**Opens the activity the given one started last, as the system would.*/
    public static Activity next(Activity from) {
        // getNextStartedActivity removes the intent, so each call to next needs its own started
        // activity.
        Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**Saves a picture of a window under target/screens (tests that want it run in NATIVE graphics).*/
    public static void picture(View decor, String name) throws Exception {
        // Width and height are kept at least 1 because createBitmap rejects zero sizes, which a
        // view that has not been laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
