/*
 * Checks how the app starts and that its screens open, saving a picture of each through the
 * inherited picture(). The first test follows the launcher intent to SplashActivity, agrees to the
 * privacy dialog and waits for LoginActivity. The second test starts every manifest activity that
 * opens without extras.
 */
package com.jalsaria.meetingnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.jalsaria.meetingnotes.activity.LoginActivity;
import com.jalsaria.meetingnotes.activity.LookTempActivity;
import com.jalsaria.meetingnotes.activity.OrderDetailActivity;
import com.jalsaria.meetingnotes.activity.OrderPayActivity;
import com.jalsaria.meetingnotes.activity.SplashActivity;
import com.jalsaria.meetingnotes.util.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as its host does: the manifest's MAIN/LAUNCHER activity. Saves a picture of each
 * screen under target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestBase {

    @Test
    public void firstStartShowsPrivacyDialogThenLogin() throws Exception {
        // Asserting the component name ties the test to the manifest: a different launcher
        // activity makes it fail here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        Dialog privacy = dialog();
        assertTrue(privacy.isShowing());
        picture(splash.getWindow().getDecorView(), "1-splash");
        picture(privacy.getWindow().getDecorView(), "2-privacy-dialog");

        // Agreeing stores isAgree as true and closes the dialog. Each check in the wait then
        // advances the main looper 100 ms until splash has started its next activity.
        privacy.findViewById(R.id.bt_agree).performClick();
        assertTrue(SpUtils.getBoolean(splash, "isAgree", false));
        assertFalse(privacy.isShowing());
        waitFor(() -> {
            // the update check runs on another thread, then login opens a second later
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        // The activity splash started must be the login screen, and splash itself must be
        // finishing.
        Activity login = next(splash);
        assertTrue(login instanceof LoginActivity);
        assertTrue(splash.isFinishing());
        picture(login.getWindow().getDecorView(), "3-login");
    }

    @Test
    public void everyScreenOfTheManifestOpens() throws Exception {
        loggedInUser();
        // These three screens need intent extras to open, so the loop skips them. Every other
        // activity is started for a logged-in user and pictured under its simple class name, for
        // example screen-MainActivity.
        List<String> needExtras = Arrays.asList(OrderPayActivity.class.getName(), OrderDetailActivity.class.getName(),
                LookTempActivity.class.getName());
        for (ActivityInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (!needExtras.contains(info.name)) {
                Activity screen = start(Class.forName(info.name).asSubclass(Activity.class));
                picture(screen.getWindow().getDecorView(), "screen-" + info.name.substring(info.name.lastIndexOf('.') + 1));
            }
        }
    }
}
