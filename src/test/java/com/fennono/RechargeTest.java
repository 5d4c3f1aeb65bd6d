/*
 * Checks the pay flow of the fennono screen against a FennonoServer. A known account is signed in
 * through the prefs, then the menu is opened and the pack list, order list or pending tip is
 * clicked. The tests then change the server's own order objects, such as their status or quota,
 * and advance the main looper so that the screen's polling picks up the change. Guest access,
 * cancelling and network errors are checked the same way, by waiting for the text the screen
 * shows.
 */
package com.fennono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 充值, 我的订单 and the pending-order tip against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    /**
     * The same token goes into the server's account and into the prefs, so requests sent with it
     * belong to that account.
     */
    private static final String TOKEN = "abcdef0123456789abcdef0123456789abcdef0123456789abcdef0123456789";
    private FennonoServer server;
    private ActivityController<fennono> ctl;
    private fennono screen;
    private View root;

    @Before
    public void setUp() throws Exception {
        server = Ui.serve();
        ctl = Robolectric.buildActivity(fennono.class).setup();
        screen = ctl.get();
        root = screen.getWindow().getDecorView();
    }

    @After
    public void tearDown() { server.stop(); }

    /** A user the stand-in knows, signed in through the prefs; resuming runs the pending check. */
    private void signIn() {
        FennonoServer.Account a = new FennonoServer.Account();
        a.email = "pay@test.com"; a.password = "pw"; a.name = "pay"; a.token = TOKEN;
        // Accounts are keyed by email in the server's map.
        server.accounts.put(a.email, a);
        screen.getSharedPreferences("fennono_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("logged_in", true).putString("user_name", "pay").putString("user_token", TOKEN)
                .putInt("quota_total", 100).putInt("quota_used", 0).commit();
        ctl.pause().resume();
    }

    /** The order's 取消 (the download row has a hidden one of its own). */
    private TextView cancelButton() {
        // Only a TextView that is shown counts, which skips the hidden 取消 of the download row.
        for (TextView t : Ui.texts(root)) if (t.isShown() && "取消".equals(String.valueOf(t.getText()))) return t;
        return null;
    }

    private void menu(String item) {
        Ui.find(root, "菜单").performClick();
        Ui.find(root, item).performClick();
    }

    private void poll(String shown) {
        // The main looper's clock is moved 3 seconds ahead so that a poll scheduled on it runs;
        // the test then waits for its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Ui.waitFor(() -> Ui.shows(root, shown), 15000);
    }

    @Test
    public void rechargeListsPacksOpensPayUrlAndPollsUntilPaid() {
        signIn();
        menu("充值");
        Ui.waitFor(() -> Ui.shows(root, "100 额度"), 15000);
        // Prices appear in hundredths: the test below sets a price of 600, and that shows as
        // ¥6.00.
        assertTrue(Ui.shows(root, "¥6.00") && Ui.shows(root, "¥30.00") && Ui.shows(root, "额度 600"));
        Ui.find(root, "微信").performClick();
        ((View) Ui.find(root, "100 额度").getParent().getParent()).performClick();
        // The pay page is only opened after the order is created off the main thread, hence the
        // wait.
        Ui.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 15000);
        Intent pay = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        FennonoServer.Order o = server.orders.get(0);
        // The pay URL is the server base plus /pay/ plus the order number of the first order.
        assertEquals(server.base() + "/pay/" + o.orderNo, pay.getDataString());
        poll("未支付，等待支付…");
        // With a total of 200 and 5 used, the quota row must read 195 / 200 once the poll sees the
        // order as paid.
        o.quotaTotal = 200;
        o.quotaUsed = 5;
        o.status = "paid";
        poll("充值成功");
        assertTrue(Ui.shows(root, "已支付"));
        assertTrue(Ui.shows(root, "剩余额度 195 / 200"));
    }

    @Test
    public void closedOrderEndsPollingWithItsStatus() {
        signIn();
        menu("充值");
        Ui.waitFor(() -> Ui.shows(root, "100 额度"), 15000);
        ((View) Ui.find(root, "600 额度").getParent().getParent()).performClick();
        Ui.waitFor(() -> server.orders.size() == 1 && Ui.shows(root, "请在打开的页面中完成支付"), 15000);
        server.orders.get(0).status = "closed";
        poll("订单已关闭");
        // The quota stays at 100 / 100 because the prefs gave 0 used and the closed order changes
        // nothing.
        assertTrue(Ui.shows(root, "剩余额度 100 / 100"));
    }

    @Test
    public void ordersListUnpaidOrderAndCancelMarksItCancelled() {
        signIn();
        // The order is created straight through PayApi rather than the screen, and its price is
        // set to 600 so the list shows ¥6.00.
        assertTrue(PayApi.create(TOKEN, 600, "dev", "alipay", PayApi.KEY_ID).optBoolean("ok"));
        server.orders.get(0).price = 600;
        menu("我的订单");
        Ui.waitFor(() -> Ui.shows(root, "待支付"), 15000);
        assertTrue(Ui.shows(root, "充值  ¥6.00"));
        cancelButton().performClick();
        Ui.waitFor(() -> Ui.shows(root, "已取消"), 15000);
        assertEquals("cancelled", server.orders.get(0).status);
        assertTrue(Ui.shows(root, "订单已取消"));
        // Once the order is cancelled its 取消 is no longer shown.
        assertNull(cancelButton());
    }

    @Test
    public void pendingOrderOnResumeOffersOrders() {
        // The order exists before sign-in, so the check that runs on resume already finds it.
        PayApi.create(TOKEN, 600, "dev", "alipay", PayApi.KEY_ID);
        signIn();
        Ui.waitFor(() -> Ui.shows(root, "有未支付的订单，可在 我的订单 中查看"), 15000);
        Ui.find(root, "有未支付的订单，可在 我的订单 中查看").performClick();
        Ui.waitFor(() -> Ui.shows(root, "待支付"), 15000);
        assertTrue(Ui.shows(root, "我的订单"));
    }

    @Test
    public void guestIsSentToLoginFirst() {
        menu("充值");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default is false, so this passes only if the login focus extra was actually set.
        assertTrue(next.getBooleanExtra(MainActivity.EXTRA_FOCUS_LOGIN, false));
        menu("我的订单");
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Neither menu item created an order for the guest.
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void errorReplyShowsItsMessage() {
        signIn();
        // Port 1 on the loopback address has no listener, so the pack request fails with a network
        // error.
        System.setProperty("fennono.base", "http://127.0.0.1:1");
        menu("充值");
        Ui.waitFor(() -> Ui.shows(root, "网络连接失败，请检查网络后重试"), 15000);
    }
}
