/*
 * Drives the app's payment screens against the in-process StubServer. Each test makes server
 * orders with order(), opens OrderPayActivity through payScreen(), presses a pay button, and then
 * checks both the screen and the server's orders, users and uploaded files. The tests cover
 * wallet, VIP-right, WeChat and Alipay payment, the order list in MainActivity with paging, paid
 * and unpaid filters and paying from OrderDetailActivity, and the VIP plan screen. All tests share
 * the static server, so order() locks it while numbering and adding an order. PaidPayTask replaces
 * PayTask only in the test whose @Config names it.
 */
package com.jalsaria.meetingnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.jalsaria.meetingnotes.activity.MainActivity;
import com.jalsaria.meetingnotes.activity.OpenVipActivity;
import com.jalsaria.meetingnotes.activity.OrderDetailActivity;
import com.jalsaria.meetingnotes.activity.OrderPayActivity;
import com.jalsaria.meetingnotes.entity.OrderListResponse;
import com.jalsaria.meetingnotes.entity.OrderResponse;
import com.jalsaria.meetingnotes.entity.TempSaveInfo;
import com.jalsaria.meetingnotes.view.RefreshListView;
import com.jalsaria.meetingnotes.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

public class PaymentTest extends AppTestBase {

    /**Test-only: Alipay answering that the payment went through.*/
    @Implements(value = PayTask.class, isInAndroidSdk = false)
    public static class PaidPayTask {
        @Implementation
        public Map<String, String> payV2(String orderInfo, boolean showLoading) {
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", "9000");
            return result;
        }
    }

    /**
     * Adds an order for the user with the given status, always of type "3" for 2.00. Holding the
     * server's lock keeps the size-based id and the add together: with four orders stored, the new
     * one gets id 5.
     */
    private static StubServer.Order order(StubServer.User user, String status) {
        synchronized (server) {
            StubServer.Order order = new StubServer.Order();
            order.id = server.orders.size() + 1;
            order.order_sn = "T" + System.nanoTime();
            order.user_id = user.id;
            order.type = "3";
            order.amount = "2.00";
            order.memo = "会议记录导出";
            order.status = status;
            server.orders.add(order);
            return order;
        }
    }

    /**
     * Turns the server order into the app's OrderResponse by writing it to JSON and reading it
     * back, so fields with matching names carry over. The screen is then started with the order,
     * output type and content, and is returned only after its loading dialog has closed.
     */
    private static OrderPayActivity payScreen(StubServer.Order order, String outType, String content) {
        OrderResponse response = new Gson().fromJson(new Gson().toJson(order), OrderResponse.class);
        OrderPayActivity pay = start(OrderPayActivity.class, new Intent().putExtra("OrderResponse", response)
                .putExtra("outType", outType).putExtra("content", content));
        waitFor(() -> !dialog().isShowing());
        return pay;
    }

    /**
     * Folder under the app's external files where a paid order's note is written; the tests count
     * and read its files.
     */
    private static File notes() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir("MeetingNotes");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Wallet path: 3.00 in the wallet minus the 2.00 order leaves 1.00. A TempSave draft with the
     * same order_sn is planted first, so the test can check that paying removes it along with the
     * order's .json file, which exists once the pay screen is open.
     */
    @Test
    public void walletPaysWritesUploadsAndCleansUp() throws Exception {
        StubServer.User user = loggedInUser();
        user.money = "3.00";
        StubServer.Order order = order(user, "created");
        TempSaveInfo draft = new TempSaveInfo();
        draft.order_sn = order.order_sn;
        File drafts = RuntimeEnvironment.getApplication().getExternalFilesDir("TempSave");
        drafts.mkdirs();
        Files.write(new File(drafts, "草稿.txt").toPath(), new Gson().toJson(draft).getBytes(StandardCharsets.UTF_8));

        OrderPayActivity pay = payScreen(order, "Txt", "标题正文");
        assertEquals(order.order_sn, text(pay, R.id.tv_order_number));
        assertEquals("会议记录导出", text(pay, R.id.tv_order_type));
        assertEquals("2.00", text(pay, R.id.tv_order_money));
        assertEquals(user.nickname, text(pay, R.id.tv_name));
        File json = new File(pay.getExternalFilesDir("Json"), order.order_sn + ".json");
        assertTrue(json.exists());

        // A successful wallet payment closes the screen, and only then are the balance, status,
        // note and upload checked.
        pay.findViewById(R.id.bt_balance).performClick();
        waitFor(pay::isFinishing);
        assertEquals("1.00", user.money);
        assertEquals("paid", order.status);
        // Output type "Txt" gives a .txt note holding the content unchanged, and the last file the
        // server received must carry this order's number.
        File[] written = notes().listFiles();
        assertTrue(written[0].getName().endsWith(".txt"));
        assertEquals("标题正文", new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8));
        assertEquals(order.order_sn, server.files.get(server.files.size() - 1).orderSn);
        // The prefix expected here differs from the one expected after paying from the order
        // detail screen below.
        assertTrue(server.files.get(server.files.size() - 1).fullurl.startsWith("https://meeting.example/"));
        assertFalse(json.exists());
        assertFalse(new File(drafts, "草稿.txt").exists());

        // A second 2.00 order with only 1.00 left: the wallet button shows a toast instead of
        // paying, so no second note is written and the order stays created.
        StubServer.Order second = order(user, "created");
        OrderPayActivity poor = payScreen(second, "World", "正文");
        poor.findViewById(R.id.bt_balance).performClick();
        waitForToast("余额不足");
        assertEquals(1, notes().listFiles().length);
        assertEquals("created", second.status);
    }

    /**
     * The user's vip_time lies one day (86400 s) past now in Unix seconds. The pay screen settles
     * the order by itself without a button press. It marks the order paid with paytype "vippay",
     * shows the expiry line and puts the content on the clipboard, because the output type is
     * "Copy".
     */
    @Test
    public void vipPaysWithTheVipRightAndCopies() {
        StubServer.User user = loggedInUser();
        user.viplevel = 1;
        user.vip_time = System.currentTimeMillis() / 1000 + 86400;
        StubServer.Order order = order(user, "created");
        OrderPayActivity pay = payScreen(order, "Copy", "复制的内容");
        waitFor(pay::isFinishing);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.tv_vip_time).getVisibility());
        assertTrue(text(pay, R.id.tv_vip_time).startsWith("VIP到期时间:"));
        assertEquals("paid", order.status);
        assertEquals("vippay", order.paytype);
        ClipboardManager cm = (ClipboardManager) pay.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制的内容", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Neither WeChat nor Alipay pays here: each button shows a toast, PayTask answers status 6001,
     * and the order stays created.
     */
    @Test
    public void weChatAndAlipayAnswerUnpaidAndAWeChatResultReachesTheListener() {
        StubServer.User user = loggedInUser();
        StubServer.Order order = order(user, "created");
        OrderPayActivity pay = payScreen(order, "Txt", "正文");
        pay.findViewById(R.id.bt_wx).performClick();
        waitForToast("调用微信支付失败");
        pay.findViewById(R.id.bt_zfb).performClick();
        waitForToast("支付失败");
        assertEquals("created", order.status);

        // The one-element array lets the lambda keep the reported text for the assertion. An
        // onResp with errCode -2 on WXPayEntryActivity must reach the listener set on the pay
        // screen with the same text as the Alipay failure toast, and the entry screen must then
        // finish itself.
        String[] reported = new String[1];
        pay.setOnPayResultListener(result -> reported[0] = result);
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = -2;
        entry.onResp(resp);
        assertEquals("支付失败", reported[0]);
        assertTrue(entry.isFinishing());
    }

    /**The user scrolls the list to its end and lets go.*/
    static void scrollToEnd(RefreshListView list) {
        // The list holds a header row, the orders and a footer row. With ten orders, count is 12
        // and count - 2 selects row 10, the last order. After 100 ms of main-looper time the idle
        // scroll state is passed in directly, and that is what makes the list load its next page.
        list.setSelection(list.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.onScrollStateChanged(list, RefreshListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**The user drags the list down and lets go: a pull to refresh when it shows its top.*/
    static void pull(ListView list) {
        // All three events share one timestamp. The finger goes down at y 10 and lifts at y 300, a
        // 290-pixel downward drag at a fixed x of 50.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 300, 0));
    }

    /**
     * Twelve orders: three paid and nine created. The last one is also opened in the pay screen
     * with output type "World" and closed unpaid. Pages hold ten orders. Opening the tab shows 12
     * rows, the first scroll adds the last two orders for 14, the second brings nothing new, and
     * the toast then comes on the third scroll.
     */
    @Test
    public void orderListPagesFiltersAndPaysFromDetail() {
        StubServer.User user = loggedInUser();
        user.money = "100.00";
        for (int i = 0; i < 11; i++) {
            order(user, i < 3 ? "paid" : "created");
        }
        StubServer.Order last = order(user, "created");
        payScreen(last, "World", "列表里支付").finish();

        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.rb_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RefreshListView orders = main.findViewById(R.id.lv_orders);
        waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() == 12);
        assertEquals(12, orders.getAdapter().getCount()); // a header, ten orders and the footer
        scrollToEnd(orders);
        waitFor(() -> orders.getAdapter().getCount() == 14);
        scrollToEnd(orders);
        waitFor(() -> !dialog().isShowing() && orders.getAdapter().getCount() == 14);
        scrollToEnd(orders);
        assertEquals("没有更多数据啦", toast());

        // The paid filter shows three orders plus header and footer (5 rows), and the unpaid
        // filter shows nine plus two (11). The second pull on the unpaid filter must show the
        // loading dialog before its reply arrives.
        main.findViewById(R.id.ll_payed).performClick();
        pull(orders); // scrolled back up before the reply comes, from the list's end
        waitFor(() -> orders.getAdapter().getCount() == 5);
        main.findViewById(R.id.ll_pay_before).performClick();
        waitFor(() -> orders.getAdapter().getCount() == 11);
        pull(orders);
        assertTrue(dialog().isShowing());
        waitFor(() -> !dialog().isShowing());

        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is the first order after the header. Its order_sn equals last's, so the
        // newest order heads the list. The detail screen is then started by hand with the intent
        // the list sent.
        orders.performItemClick(orders.getChildAt(1), 1, 0);
        Intent detailIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        OrderListResponse first = (OrderListResponse) detailIntent.getSerializableExtra("OrderListResponse");
        assertEquals(last.order_sn, first.order_sn);
        OrderDetailActivity detail = start(OrderDetailActivity.class, detailIntent);
        waitFor(() -> !dialog().isShowing());
        assertEquals("订单详情", text(detail, R.id.tv_title));
        // On the detail screen, the wallet button pays, closes the screen with result code 100 and
        // takes 2.00 from 100.00. The note it writes ends in .doc, and the upload uses a different
        // prefix from the pay screen's.
        detail.findViewById(R.id.bt_wx).performClick();
        waitForToast("调用微信支付失败");
        detail.findViewById(R.id.bt_balance).performClick();
        waitFor(detail::isFinishing);
        assertEquals(100, shadowOf(detail).getResultCode());
        waitFor(() -> last.order_sn.equals(server.files.get(server.files.size() - 1).orderSn));
        assertTrue(server.files.get(server.files.size() - 1).fullurl.startsWith("https://notes-server.example/"));
        assertEquals("paid", last.status);
        assertEquals("98.00", user.money);
        assertTrue(notes().listFiles()[0].getName().endsWith(".doc"));

        // Handing result 100 back to MainActivity reloads the list's first page.
        shadowOf(main).receiveResult(detailIntent, 100, null);
        waitFor(() -> !dialog().isShowing());
        assertEquals(10, orders.getAdapter().getCount()); // the first page: eight unpaid orders left
    }

    /**
     * Every plan is switched off first, so pressing open shows a toast. The finally block then
     * restores each plan's state by index, so the rest of the test sees the original plans.
     */
    @Test
    public void openVipShowsPlansTurnsTheCarouselAndPays() {
        loggedInUser();
        String[] states = server.plans.stream().map(p -> p.state).toArray(String[]::new);
        server.plans.forEach(p -> p.state = "0"); // every plan switched off
        try {
            OpenVipActivity none = start(OpenVipActivity.class);
            waitFor(() -> !dialog().isShowing());
            none.findViewById(R.id.bt_open).performClick();
            waitForToast("暂无可开通的VIP套餐");
        } finally {
            for (int i = 0; i < states.length; i++) {
                server.plans.get(i).state = states[i];
            }
        }
        // Built through an ActivityController so that the screen can be destroyed at the end.
        // After three seconds of looper time, the carousel stands at item 1.
        ActivityController<OpenVipActivity> controller = Robolectric.buildActivity(OpenVipActivity.class).setup();
        OpenVipActivity vip = controller.get();
        LinearLayout plans = vip.findViewById(R.id.ll_root);
        waitFor(() -> plans.getChildCount() == 3);
        assertEquals("月度会员", ((TextView) plans.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        ViewPager carousel = vip.findViewById(R.id.vp);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, carousel.getCurrentItem());

        // Picking the second plan and pressing open with the payment selected by default creates a
        // server order of type "0" for vip_id "2" at 80.00, then shows a toast. With Alipay
        // chosen, PayTask answers status 6001, so a failure toast shows and the screen stays open.
        plans.getChildAt(1).findViewById(R.id.ll).performClick();
        vip.findViewById(R.id.bt_open).performClick();
        waitForToast("当前设备未安装微信");
        StubServer.Order order = server.orders.get(server.orders.size() - 1);
        assertEquals("0", order.type);
        assertEquals("2", order.vip_id);
        assertEquals("80.00", order.amount);

        vip.findViewById(R.id.rb_alipay).performClick();
        vip.findViewById(R.id.bt_open).performClick();
        waitForToast("支付失败");
        assertFalse(vip.isFinishing());

        // After the controller destroys the screen, three more seconds of looper time must leave
        // the carousel where it was, which shows the automatic turning stopped.
        controller.destroy();
        int item = carousel.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(item, carousel.getCurrentItem());
    }

    /**
     * With PaidPayTask in place, payV2 answers status 9000, and the plan screen finishes after its
     * success toast.
     */
    @Test
    @Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk")
    public void paidAlipayClosesOpenVip() {
        loggedInUser();
        OpenVipActivity vip = start(OpenVipActivity.class);
        waitFor(() -> ((LinearLayout) vip.findViewById(R.id.ll_root)).getChildCount() == 3);
        vip.findViewById(R.id.rb_alipay).performClick();
        vip.findViewById(R.id.bt_open).performClick();
        waitForToast("支付成功");
        assertTrue(vip.isFinishing());
    }
}
