/*
 * Tests the main screen's home and order tabs and the account screens reached from the My tab.
 * Native graphics mode gives real bitmap decoding for avatars and the invite code image. Small
 * static helpers pop the next started activity, read or type text, and build a 64×64 PNG. myTab
 * opens MainActivity on the My tab and waits for it to settle. Each test sets up users on the
 * shared test server, drives the UI by clicks, and checks both the screen and the server state: a
 * deleted account, a changed password, stored feedback, team pages and withdrawals.
 */
package com.jalsaria.meetingnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.jalsaria.meetingnotes.activity.AboutActivity;
import com.jalsaria.meetingnotes.activity.FeedbackActivity;
import com.jalsaria.meetingnotes.activity.FileLibraryActivity;
import com.jalsaria.meetingnotes.activity.HelpActivity;
import com.jalsaria.meetingnotes.activity.LoginActivity;
import com.jalsaria.meetingnotes.activity.MainActivity;
import com.jalsaria.meetingnotes.activity.MeetingActivity;
import com.jalsaria.meetingnotes.activity.MySelfActivity;
import com.jalsaria.meetingnotes.activity.NotOutFileActivity;
import com.jalsaria.meetingnotes.activity.OpenVipActivity;
import com.jalsaria.meetingnotes.activity.OutFileActivity;
import com.jalsaria.meetingnotes.activity.PicToTextActivity;
import com.jalsaria.meetingnotes.activity.TeamActivity;
import com.jalsaria.meetingnotes.activity.UserInfoActivity;
import com.jalsaria.meetingnotes.activity.UserSettingActivity;
import com.jalsaria.meetingnotes.base.BaseApplication;
import com.jalsaria.meetingnotes.util.SpUtils;
import com.jalsaria.meetingnotes.view.RefreshListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import javax.imageio.ImageIO;

import stubserver.StubServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyTabTest extends AppTestBase {

    private static String opened(Activity from) {
        // getNextStartedActivity removes the intent it returns, so successive calls check
        // successive starts in order.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes a blank 64×64 RGB image through ImageIO, giving real PNG bytes the app can decode
        // as an avatar.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static MainActivity myTab() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.rb_my).performClick();
        // The tab's views appear only after the click, so this waits for tv_name to exist and for
        // any dialog to close.
        waitFor(() -> main.findViewById(R.id.tv_name) != null && !dialog().isShowing());
        return main;
    }

    @Test
    public void homeEntriesOpenEveryFeature() {
        loggedInUser();
        MainActivity main = start(MainActivity.class);
        // Each pair maps a home entry's view id to the activity its click must start. The pairs
        // are checked one click at a time because opened consumes one intent per call.
        Object[][] entries = {{R.id.ll_meeting, MeetingActivity.class}, {R.id.ll_pic, PicToTextActivity.class},
                {R.id.ll_file_library, FileLibraryActivity.class}, {R.id.ll_out_file, OutFileActivity.class},
                {R.id.ll_not_out_file, NotOutFileActivity.class}};
        for (Object[] entry : entries) {
            main.findViewById((Integer) entry[0]).performClick();
            assertEquals(((Class<?>) entry[1]).getName(), opened(main));
        }
        // Idling after each tab click runs the posted tab switch before the visibility checks: the
        // orders tab hides the home layout and the home tab shows it again.
        main.findViewById(R.id.rb_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.ll_home).getVisibility());
        assertNotNull(main.findViewById(R.id.lv_orders));
        main.findViewById(R.id.rb_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_home).getVisibility());
    }

    @Test
    public void myTabShowsTheUserAndOpensEachScreen() throws Exception {
        StubServer.User user = loggedInUser();
        user.viplevel = 1;
        // vip_time is in seconds. The expected label uses the same instant in milliseconds
        // (1800000000 becomes 1800000000000), formatted in local time.
        user.vip_time = 1800000000L;
        user.money = "12.50";
        StubServer.StoredFile avatar = new StubServer.StoredFile();
        // Synchronized on the server so that taking the next id from the list size and adding the
        // file happen together. The id also forms the /uploads/ path given to the user.
        synchronized (server) {
            avatar.id = server.files.size() + 1;
            avatar.bytes = png();
            server.files.add(avatar);
        }
        user.avatar = "/uploads/" + avatar.id;
        MainActivity main = myTab();
        ImageView shown = main.findViewById(R.id.iv_avatar);
        // The avatar arrives asynchronously, so this waits until the decoded PNG has been set as a
        // rounded drawable.
        waitFor(() -> shown.getDrawable() instanceof RoundedBitmapDrawable);
        assertEquals(user.nickname, text(main.getWindow().getDecorView(), R.id.tv_name));
        assertEquals("VIP到期时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1800000000000L)),
                text(main.getWindow().getDecorView(), R.id.tv_vip_time));
        // A tooltip popup is detected among the window manager's views as one with no content
        // child whose string form names PopupDecorView.
        boolean tip = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews().stream()
                .anyMatch(v -> v.findViewById(android.R.id.content) == null && v.toString().contains("PopupDecorView"));
        assertTrue("tooltip shown", tip);

        Object[][] rows = {{R.id.rl_team, TeamActivity.class}, {R.id.rl_help, HelpActivity.class},
                {R.id.rl_kefu, FeedbackActivity.class}, {R.id.rl_about, AboutActivity.class},
                {R.id.iv_avatar, UserInfoActivity.class}, {R.id.ll_open_vip, OpenVipActivity.class},
                {R.id.rl_setting, UserSettingActivity.class}};
        for (Object[] row : rows) {
            main.findViewById((Integer) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), opened(main));
        }
        // The code icon must open MySelfActivity and pass the user's balance as the money extra.
        main.findViewById(R.id.iv_code).performClick();
        Intent self = shadowOf(main).getNextStartedActivity();
        assertEquals(MySelfActivity.class.getName(), self.getComponent().getClassName());
        assertEquals("12.50", self.getStringExtra("money"));

        // Logging out starts the login screen and finishes the main screen.
        main.findViewById(R.id.rl_logout).performClick();
        assertEquals(LoginActivity.class.getName(), opened(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void cancelAccountForgetsTheUser() {
        StubServer.User user = loggedInUser();
        MainActivity main = myTab();
        // The token is stored first so the test can see cancellation clear it to an empty string.
        SpUtils.putString(main, "token", user.token);
        main.findViewById(R.id.rl_account_cancel).performClick();
        AlertDialog confirm = (AlertDialog) dialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
        // The server's users map is keyed by mobile number, so a missing key shows that the
        // account was deleted.
        assertFalse(server.users.containsKey(user.mobile));
        assertEquals("", SpUtils.getString(main, "token", null));
        assertEquals(LoginActivity.class.getName(), opened(main));
    }

    @Test
    public void userInfoChangesAvatarNameAndInviterAndResetsPassword() throws Exception {
        // The first user only supplies an invitation code. The edits below are expected to land on
        // the second user, who is the one logged in.
        StubServer.User inviter = loggedInUser();
        StubServer.User user = loggedInUser();
        user.password = "old";
        UserInfoActivity info = start(UserInfoActivity.class);
        View root = info.getWindow().getDecorView();
        assertEquals(View.VISIBLE, info.findViewById(R.id.rl_code).getVisibility());

        info.findViewById(R.id.rl_avatar).performClick();
        // The avatar row asks for a picked image. The test answers with a file URI to a PNG
        // written here, and the upload then sets userinfo.avatar.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = File.createTempFile("avatar", ".png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitForToast("头像上传成功");
        String avatar = BaseApplication.userinfo.avatar;
        assertTrue(avatar.startsWith("/uploads/"));
        assertTrue(server.files.get(server.files.size() - 1).fullurl.startsWith("https://meetingnotes.example/"));
        ImageView image = info.findViewById(R.id.iv_avatar);
        waitFor(() -> image.getDrawable() instanceof RoundedBitmapDrawable);

        info.findViewById(R.id.rl_name).performClick();
        type(dialog().getWindow().getDecorView(), R.id.et_new_name, "新名字");
        dialog().findViewById(R.id.bt_save).performClick();
        type(root, R.id.et_code, inviter.invitation_code);
        // One save sends the new name, the avatar and the inviter's code. The server then records
        // the inviter's id as parent_id, and the cached userInfo preference holds the new name.
        info.findViewById(R.id.tv_save).performClick();
        waitForToast("个人信息保存成功");
        assertTrue(info.isFinishing());
        assertEquals("新名字", user.nickname);
        assertEquals(avatar, user.avatar);
        assertEquals(inviter.id, user.parent_id);
        assertTrue(SpUtils.getString(info, "userInfo", "").contains("新名字"));

        UserInfoActivity again = start(UserInfoActivity.class);
        again.findViewById(R.id.rl_update_pwd).performClick();
        View sheet = dialog().getWindow().getDecorView();
        // A malformed number such as "123" is rejected locally. An unregistered number is rejected
        // only after the captcha request, and the save button stays enabled.
        type(sheet, R.id.et_phone, "123");
        sheet.findViewById(R.id.bt_save).performClick();
        assertEquals("手机号格式错误", toast());
        type(sheet, R.id.et_phone, newMobile());
        sheet.findViewById(R.id.tv_getcaptcha).performClick();
        waitForToast("该手机号未注册");
        assertTrue(sheet.findViewById(R.id.bt_save).isEnabled());
        type(sheet, R.id.et_phone, user.mobile);
        sheet.findViewById(R.id.tv_getcaptcha).performClick();
        // Captchas are stored under the mobile number plus "|changepwd", so the test reads the
        // code the server issued and types it in.
        waitFor(() -> server.captchas.containsKey(user.mobile + "|changepwd"));
        type(sheet, R.id.et_captcha, server.captchas.get(user.mobile + "|changepwd"));
        type(sheet, R.id.et_pwd, "new-secret");
        sheet.findViewById(R.id.bt_save).performClick();
        waitFor(() -> !dialog().isShowing());
        assertEquals("new-secret", user.password);

        // Logging in with the new password, with the finishing screen marking success, confirms
        // the server accepted the reset.
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.cb).performClick();
        type(login.getWindow().getDecorView(), R.id.et_number, user.mobile);
        type(login.getWindow().getDecorView(), R.id.et_pwd, "new-secret");
        login.findViewById(R.id.bt_login).performClick();
        waitFor(login::isFinishing);
    }

    @Test
    public void feedbackIsCheckedAndStored() {
        StubServer.User user = loggedInUser();
        FeedbackActivity feedback = start(FeedbackActivity.class);
        View root = feedback.getWindow().getDecorView();
        assertEquals(user.mobile, text(root, R.id.et_phone));
        // Validation runs name, then phone, then content. The third click still has no content but
        // reports the blank phone, so a whitespace-only phone is caught first.
        feedback.findViewById(R.id.bt_submit).performClick();
        assertEquals("姓名不能为空哦!", toast());
        type(root, R.id.et_name, "张三");
        feedback.findViewById(R.id.bt_submit).performClick();
        assertEquals("您还没填写反馈内容哦!", toast());
        type(root, R.id.et_phone, " ");
        feedback.findViewById(R.id.bt_submit).performClick();
        assertEquals("手机号不能为空哦!", toast());
        type(root, R.id.et_phone, user.mobile);
        type(root, R.id.et_content, "导出的文件希望能选字体");
        feedback.findViewById(R.id.bt_submit).performClick();
        waitFor(feedback::isFinishing);
        // The stored feedback's string form must include the content under the comment key.
        assertTrue(((java.util.List<?>) server.feedback).get(server.feedback.size() - 1).toString().contains("\"comment\":\"导出的文件希望能选字体\""));
    }

    @Test
    public void teamListsInviteesAndPages() {
        StubServer.User lonely = loggedInUser();
        TeamActivity empty = start(TeamActivity.class);
        // A user with no invitees sees the empty label.
        waitFor(() -> empty.findViewById(R.id.tv_no).getVisibility() == View.VISIBLE);
        // An invitee of lonely is added and the current token is pointed back at lonely, so the
        // pull-to-refresh must hide the empty label.
        loggedInUser().parent_id = lonely.id;
        BaseApplication.token = lonely.token;
        PaymentTest.pull(empty.findViewById(R.id.lv_teams));
        waitFor(() -> empty.findViewById(R.id.tv_no).getVisibility() == View.GONE);

        StubServer.User leader = loggedInUser();
        // Twelve invitees fill the list, and scrolling to the end must raise the adapter count
        // from 12 to 14.
        for (int i = 0; i < 12; i++) {
            StubServer.User member = loggedInUser();
            member.parent_id = leader.id;
        }
        loggedInUser();
        // The token is set back to the leader's after the other users are created, so the team
        // screen lists the leader's invitees.
        BaseApplication.token = leader.token;
        TeamActivity team = start(TeamActivity.class);
        RefreshListView list = team.findViewById(R.id.lv_teams);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
        PaymentTest.scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() == 14);
        // Paging the leader's team leaves the unrelated user's parent_id at -1.
        assertEquals(-1, lonely.parent_id);
    }

    @Test
    public void mySelfShowsTheCodeAndWithdraws() {
        StubServer.User user = loggedInUser();
        user.admin_level = 1;
        user.money = "50.00";
        // admin_level is set on the cached userinfo as well as on the server user; the money tab
        // is then expected to be visible.
        BaseApplication.userinfo.admin_level = 1;
        MySelfActivity self = start(MySelfActivity.class, new Intent().putExtra("money", "50.00"));
        assertEquals(user.invitation_code, text(self.getWindow().getDecorView(), R.id.tv_invite_code));
        assertTrue(((ImageView) self.findViewById(R.id.iv_invite_code)).getDrawable() instanceof BitmapDrawable);
        self.findViewById(R.id.tv_copy).performClick();
        ClipboardManager cm = (ClipboardManager) self.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(user.invitation_code, cm.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(View.VISIBLE, self.findViewById(R.id.rb_money).getVisibility());
        self.findViewById(R.id.rb_money).performClick();
        // Idles 1.1 seconds of looper time so the money tab's content, including the balance, is
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        View root = self.getWindow().getDecorView();
        assertEquals("¥50.00", text(root, R.id.tv_balance));
        // Each row gives account, name, amount and the expected toast. Fields are checked in that
        // order, and the amount must be a positive number within the balance: 0 and a non-numeric
        // value are invalid, and 60 exceeds 50.00.
        String[][] refused = {{"", "", "", "请输入支付宝账号"}, {"a@b.c", "", "", "请输入支付宝姓名"}, {"a@b.c", "张三", "", "请输入提现金额"},
                {"a@b.c", "张三", "0", "输入不合法"}, {"a@b.c", "张三", "十元", "输入不合法"}, {"a@b.c", "张三", "60", "账户余额不足"}};
        for (String[] r : refused) {
            type(root, R.id.et_account, r[0]);
            type(root, R.id.et_name, r[1]);
            type(root, R.id.et_money, r[2]);
            self.findViewById(R.id.bt_withdraw).performClick();
            assertEquals(r[3], toast());
        }
        // A second screen on the withdraw-records tab is opened while the list is still empty.
        MySelfActivity records = start(MySelfActivity.class);
        records.findViewById(R.id.rb_withdraw).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RefreshListView list = records.findViewById(R.id.lv_withdraw_record);
        waitFor(() -> records.findViewById(R.id.tv_no).getVisibility() == View.VISIBLE && !dialog().isShowing());

        // Account and name are still filled from the last refused row, so an amount of 20 is
        // accepted and the balance drops from 50.00 to 30.00.
        type(root, R.id.et_money, "20");
        self.findViewById(R.id.bt_withdraw).performClick();
        waitFor(self::isFinishing);
        assertEquals("30.00", user.money);

        PaymentTest.pull(list);
        // The new record appears only after a pull refresh. Once at least two children exist,
        // child 1 shows the amount with two decimals and a pending state.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() >= 2);
        assertEquals(View.GONE, records.findViewById(R.id.tv_no).getVisibility());
        View row = list.getChildAt(1);
        assertEquals("20.00", text(row, R.id.tv_money));
        assertEquals("申请中", text(row, R.id.tv_state));
    }
}
