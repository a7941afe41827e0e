/*
 * Drives the account flows end to end against the stub server. It covers the splash privacy dialog
 * and its two links, and the update prompt with skipped, forced, successful and failing downloads.
 * It also covers registration with captcha countdown and referrer, and login by password or
 * captcha followed by a splash that goes straight to the main screen. Helpers fill fields, advance
 * the main looper's fake clock, and wait for the splash to start its next screen.
 */
package com.jalsaria.meetingnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.jalsaria.meetingnotes.activity.LoginActivity;
import com.jalsaria.meetingnotes.activity.MainActivity;
import com.jalsaria.meetingnotes.activity.PrivacyPolicyActivity;
import com.jalsaria.meetingnotes.activity.RegistActivity;
import com.jalsaria.meetingnotes.activity.SplashActivity;
import com.jalsaria.meetingnotes.activity.UserAgreementActivity;
import com.jalsaria.meetingnotes.base.BaseApplication;
import com.jalsaria.meetingnotes.util.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.time.Duration;

import stubserver.StubServer;

public class AccountTest extends AppTestBase {

    /**
     * Replaces the text of the EditText with the given id in the activity.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Advances the main looper's fake clock by ms and runs every task that falls due, so timed
     * posts such as countdowns fire without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**Waits out the splash screen's update check and its one-second delay.*/
    private static Intent splashLeadsTo(Activity splash) {
        // Each poll moves the clock 100 ms, so delayed starts are reached while waitFor also gives
        // background threads real time.
        waitFor(() -> {
            idle(100);
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        // peek leaves the intent queued; getNextStartedActivity removes it, so the caller owns
        // that intent.
        return shadowOf(splash).getNextStartedActivity();
    }

    /**FileProvider keeps the roots of the first test's storage folders; each test has new ones.*/
    private static void clearFileProviderCache() throws Exception {
        // The private static field is reached by reflection and emptied, so the next URI lookup
        // rebuilds its roots.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void privacyDialogRefuseClosesAndLinksOpenTheTexts() {
        Activity splash = start(SplashActivity.class);
        TextView text = dialog().findViewById(R.id.tv_privacy);
        // The test relies on the first clickable span opening the user agreement and the second
        // opening the privacy policy.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(text);
        assertEquals(UserAgreementActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        links[1].onClick(text);
        Activity policy = next(splash);
        assertTrue(policy instanceof PrivacyPolicyActivity);
        // The policy screen must load some text into its content view.
        assertTrue(((TextView) policy.findViewById(R.id.tv_content)).getText().length() > 0);

        dialog().findViewById(R.id.bt_refuse).performClick();
        assertTrue(splash.isFinishing());
        // The default true makes this assert fail unless the refusal actually wrote false.
        assertFalse(SpUtils.getBoolean(splash, "isAgree", true));

        SpUtils.putBoolean(splash, "isAgree", true);
        // Comparing the count of shown dialogs before and after proves the agreed splash shows
        // none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Activity again = start(SplashActivity.class);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(LoginActivity.class.getName(), splashLeadsTo(again).getComponent().getClassName());
    }

    @Test
    public void newerVersionOffersUpdateDownloadsAndInstalls() throws Exception {
        SpUtils.putBoolean(RuntimeEnvironment.getApplication(), "isAgree", true);
        // A latest version above the app's makes the splash offer an update. The finally block
        // restores both settings so the rest of the suite sees no update.
        server.latestVersion = 2022111800;
        try {
            Activity splash = start(SplashActivity.class);
            waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.bt_upgrade) != null);
            Dialog update = dialog();
            assertEquals("发现新版本，修复了已知问题", ((TextView) update.findViewById(R.id.tv_title)).getText().toString());
            // On an optional update, bt_next skips it and the splash goes on to login.
            update.findViewById(R.id.bt_next).performClick();
            assertEquals(LoginActivity.class.getName(), splashLeadsTo(splash).getComponent().getClassName());

            // With forceUpdate set, the same skip button finishes the splash instead.
            server.forceUpdate = true;
            Activity forced = start(SplashActivity.class);
            waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.bt_upgrade) != null);
            dialog().findViewById(R.id.bt_next).performClick();
            assertTrue(forced.isFinishing());

            // Storage is marked mounted and the FileProvider cache is cleared, so the download has
            // a place to save and the install URI uses this test's folders.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            clearFileProviderCache();
            Activity upgrading = start(SplashActivity.class);
            waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.bt_upgrade) != null);
            dialog().findViewById(R.id.bt_upgrade).performClick();
            Dialog progress = dialog();
            assertNotNull(progress.findViewById(R.id.update_progress));
            File saved = new File(Environment.getExternalStorageDirectory(), "download/meetingnotes");
            // the download waits for the answer to the storage permission request
            waitFor(() -> shadowOf(upgrading).getNextStartedActivity() != null);
            Thread.sleep(500);
            idle(100);
            assertFalse(saved.exists());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The permission is granted on the shadow application, and the answer is delivered by
            // hand with request code 16.
            upgrading.onRequestPermissionsResult(16, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            Intent[] install = new Intent[1];
            // The array lets the lambda hand the captured intent back out.
            waitFor(() -> (install[0] = shadowOf(upgrading).getNextStartedActivity()) != null);
            idle(100);
                        // The install intent must carry the APK MIME type and a content URI from
                        // the app's FileProvider authority.
                        assertEquals("application/vnd.android.package-archive", install[0].getType());
            Uri apk = install[0].getData();
            assertEquals("com.jalsaria.meetingnotes.imagePicker.provider", apk.getAuthority());
            // The saved file must hold the full 64 KiB body. Progress at 99 or more, and text
            // starting with "正在更新9", show the progress view was updated near the end.
            assertEquals(64 * 1024, saved.length());
            assertTrue(((ProgressBar) progress.findViewById(R.id.update_progress)).getProgress() >= 99);
            assertTrue(((TextView) progress.findViewById(R.id.tv_progress)).getText().toString().startsWith("正在更新9"));

            // a download that can't be written leads on to login
            File folder = saved.getParentFile();
            saved.delete();
            folder.delete();
            // A plain file now sits where the download folder must be, so saving the APK fails.
            folder.createNewFile();
            Activity failing = start(SplashActivity.class);
            waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.bt_upgrade) != null);
            dialog().findViewById(R.id.bt_upgrade).performClick();
            assertEquals(LoginActivity.class.getName(), splashLeadsTo(failing).getComponent().getClassName());
        } finally {
            // Restores the version and the forceUpdate setting that the rest of the suite runs
            // with.
            server.latestVersion = 2022111702;
            server.forceUpdate = false;
        }
    }

    @Test
    public void registerWithCaptchaAndReferrer() {
        // One logged-in user serves both as an already registered number and as the referrer whose
        // invitation code is entered.
        StubServer.User referrer = loggedInUser();
        // Clearing the token makes the app act logged out, while the user stays on the stub
        // server.
        BaseApplication.token = null;
        ActivityController<RegistActivity> controller = Robolectric.buildActivity(RegistActivity.class).setup();
        RegistActivity regist = controller.get();
        String mobile = newMobile();
        regist.findViewById(R.id.bt_regist).performClick();
        // Empty fields are refused one at a time: number, then captcha, then password, then the
        // agreement box.
        assertEquals("手机号不能为空", toast());
        type(regist, R.id.et_number, referrer.mobile);
        regist.findViewById(R.id.tv_getcaptcha).performClick();
        // Asking for a captcha for a registered number is refused by the server, and the register
        // button stays usable.
        waitForToast("该手机号已注册");
        assertTrue(regist.findViewById(R.id.bt_regist).isEnabled());
        type(regist, R.id.et_number, mobile);
        regist.findViewById(R.id.bt_regist).performClick();
        assertEquals("手机验证码不能为空", toast());

        regist.findViewById(R.id.tv_getcaptcha).performClick();
        TextView getCaptcha = regist.findViewById(R.id.tv_getcaptcha);
        // The countdown label starts at 59 seconds and drops by one per second on the looper
        // clock.
        waitFor(() -> getCaptcha.getText().toString().equals("重新获取(59秒)"));
        idle(1000);
        assertEquals("重新获取(58秒)", getCaptcha.getText().toString());
        // Pausing and resuming neither resets nor stops the countdown: two more seconds leave it
        // at 56.
        controller.pause().resume();
        idle(1000);
        assertEquals("重新获取(56秒)", getCaptcha.getText().toString());
        // 57 more seconds run it out, and the label returns to its initial text.
        idle(57000);
        assertEquals("获取验证码", getCaptcha.getText().toString());

        type(regist, R.id.et_captcha, "wrong");
        regist.findViewById(R.id.bt_regist).performClick();
        assertEquals("密码不能为空", toast());
        type(regist, R.id.et_pwd, "secret1");
        regist.findViewById(R.id.bt_regist).performClick();
        assertEquals("请勾选同意'用户协议'和'隐私政策'", toast());
        regist.findViewById(R.id.cb).performClick();
        regist.findViewById(R.id.bt_regist).performClick();
        // With every field filled, a wrong captcha is rejected by the server and no user is
        // created for the number.
        waitForToast("验证码不正确");
        assertFalse(server.users.containsKey(mobile));

        // The real captcha is read from the stub's map under the number plus "|register".
        type(regist, R.id.et_captcha, server.captchas.get(mobile + "|register"));
        type(regist, R.id.et_referrer, referrer.invitation_code);
        regist.findViewById(R.id.bt_regist).performClick();
        waitForToast("恭喜你,注册成功");
        assertTrue(regist.isFinishing());
        // The referrer's invitation code links the new user's parent_id to the referrer's id.
        assertEquals(referrer.id, server.users.get(mobile).parent_id);
    }

    @Test
    public void loginByPasswordAndByCaptchaThenStartGoesStraightIn() {
        StubServer.User user = loggedInUser();
        // Gives the stub user a known password to log in with.
        server.users.get(user.mobile).password = "secret1";
        BaseApplication.token = null;
        LoginActivity login = start(LoginActivity.class);
        // The agreement box is ticked first so the login attempts reach the server.
        login.findViewById(R.id.cb).performClick();
        type(login, R.id.et_number, user.mobile);
        type(login, R.id.et_pwd, "wrong");
        login.findViewById(R.id.bt_login).performClick();
        waitForToast("账号或密码不正确");

        type(login, R.id.et_pwd, "secret1");
        login.findViewById(R.id.bt_login).performClick();
        waitFor(() -> login.isFinishing());
        assertTrue(next(login) instanceof MainActivity);
        // A successful login stores the server's token and the user info in preferences. The pwd
        // preference stays empty.
        assertEquals(server.users.get(user.mobile).token, SpUtils.getString(login, "token", ""));
        assertTrue(SpUtils.getString(login, "userInfo", "").contains(user.mobile));
        assertEquals("", SpUtils.getString(login, "pwd", ""));

        // With the token cleared but preferences kept, the splash must restore the token from
        // storage and go straight to the main screen.
        BaseApplication.token = null;
        SpUtils.putBoolean(login, "isAgree", true);
        Activity splash = start(SplashActivity.class);
        assertEquals(MainActivity.class.getName(), splashLeadsTo(splash).getComponent().getClassName());
        assertEquals(server.users.get(user.mobile).token, BaseApplication.token);

        LoginActivity byCaptcha = start(LoginActivity.class);
        // rb_captcha switches to captcha login; its captcha is stored under the number plus
        // "|mobilelogin" rather than "|register".
        byCaptcha.findViewById(R.id.rb_captcha).performClick();
        byCaptcha.findViewById(R.id.cb).performClick();
        type(byCaptcha, R.id.et_number, user.mobile);
        byCaptcha.findViewById(R.id.tv_getcaptcha).performClick();
        waitFor(() -> server.captchas.containsKey(user.mobile + "|mobilelogin"));
        type(byCaptcha, R.id.et_captcha, server.captchas.get(user.mobile + "|mobilelogin"));
        byCaptcha.findViewById(R.id.bt_login).performClick();
        waitFor(() -> byCaptcha.isFinishing());
        assertTrue(next(byCaptcha) instanceof MainActivity);
    }
}
