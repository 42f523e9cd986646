package com.tencent.mtt.game.internal.gameservice.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.tencent.mtt.game.GameTestBed;
import com.tencent.mtt.game.base.thread.GameNetAsyncWorkThread;
import com.tencent.mtt.game.export.utils.info.GameResultCode;
import com.tencent.mtt.game.stubs.StubPayFuncs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A logged-in game pays through the engine's runtime proxy; the pay server stand-in keeps
 * the balance, coupons and orders, the host stand-in's billing answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePayTest {
    private static final String GAME = "6001";

    private GameTestBed bed;
    private StubPayFuncs payServer;
    /**
     * Taken from setUp's login; they key the balance and coupons and are passed to the controller
     * in direct calls.
     */
    private String openId;
    private String openKey;

    @Before
    public void setUp() throws Exception {
        GameTestBed.resetAccounts();
        bed = new GameTestBed();
        payServer = bed.server.funcs(StubPayFuncs.class);
        bed.addGame(GAME, "engine_pay");
        bed.startGame(GAME);
        assertTrue(bed.waitGameShown());
        JSONObject login = bed.login();
        assertEquals(GameResultCode.RET_SUCCESS, login.getInt("result"));
        openId = login.getString("qbopenid");
        openKey = login.getString("qbopenkey");
    }

    @After
    public void tearDown() throws Exception {
        bed.close();
        GameTestBed.resetAccounts();
    }

    /**
     * Returns the first answer only, without requiring exactly one, since one test expects a
     * second answer on the same list.
     */
    private static JSONObject await(List<JSONObject> results) {
        assertTrue("no answer", GameTestBed.waitFor(() -> !results.isEmpty()));
        return results.get(0);
    }

    /**
     * Fixed pay info, pay type, signature and meta are put over whatever the caller placed in
     * params; the same item and reqTime twice is how createOrderReplyCodes repeats an order.
     */
    private List<JSONObject> pay(String payItem, long reqTime, JSONObject params) throws Exception {
        List<JSONObject> results = new CopyOnWriteArrayList<JSONObject>();
        params.put("payItem", payItem).put("payInfo", "10金币礼包").put("payType", 0).put("reqTime", reqTime)
                .put("appsig", "sig").put("customMeta", "meta");
        bed.engine().getRuntimeProxy().x5GamePlayer_pay(params, results::add);
        return results;
    }

    private List<JSONObject> pay(String payItem, long reqTime) throws Exception {
        return pay(payItem, reqTime, new JSONObject());
    }

    /** The topmost confirm view in the Activity's decor view, or null. */
    private ConfirmPayView confirmView() {
        // Scans the decor's children from last to first, so the topmost confirm view wins when
        // several are attached.
        ViewGroup decor = (ViewGroup) bed.activity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof ConfirmPayView) {
                return (ConfirmPayView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private ConfirmPayView awaitConfirmView() {
        assertTrue("no confirm view", GameTestBed.waitFor(() -> confirmView() != null));
        return confirmView();
    }

    @Test
    public void pay_byBalance_thenWithACoupon() throws Exception {
        payServer.setBalance(openId, 100);
        // Price 10 against a balance of 100: confirm is offered, and paying leaves 90.
        List<JSONObject> results = pay("gem*10*1", 1);
        ConfirmPayView view = awaitConfirmView();
        assertEquals("确认支付", view.mConfirmButton.getText().toString());
        view.mConfirmButton.performClick();
        assertNull(confirmView());
        assertEquals(GameResultCode.RET_SUCCESS, await(results).getInt("result"));
        assertEquals(90, payServer.getBalance(openId));
        assertEquals(StubPayFuncs.ORDER_PAID, payServer.getOrderState(payServer.getLastOrderNo()));

        // a coupon chosen in the list is sent with the confirm and used by the server
        payServer.addCoupon(openId, "c1", 3, CouponBgView.TYPE_GENEREAL, System.currentTimeMillis() / 1000 + 86400);
        results = pay("gem*10*1", 2);
        view = awaitConfirmView();
        CouponManagerView list = view.mCouponView;
        // Clicking the first row selects the coupon; the looper then advances 300 ms so work
        // posted by the click runs before confirming. Paying 10 with a 3 coupon takes 7, so 90
        // becomes 83.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        view.mConfirmButton.performClick();
        assertEquals(GameResultCode.RET_SUCCESS, await(results).getInt("result"));
        assertEquals(83, payServer.getBalance(openId));
        assertFalse(payServer.hasCoupon(openId, "c1"));
    }

    @Test
    public void couponList_showsTheRowsOfItsLastInit() throws Exception {
        payServer.setBalance(openId, 100);
        payServer.addCoupon(openId, "c1", 3, CouponBgView.TYPE_GENEREAL, System.currentTimeMillis() / 1000 + 86400);
        pay("gem*10*1", 1);
        CouponManagerView list = awaitConfirmView().mCouponView;
        // The list first shows the one coupon c1; init with only c2 must then make the first child
        // the adapter's view for row 0.
        assertTrue(GameTestBed.waitFor(() -> list.getChildCount() == 1));
        Map<String, CouponInfo> coupons = new HashMap<String, CouponInfo>();
        coupons.put("c2", new CouponInfo(new JSONObject().put("sCouponNo", "c2").put("iCoin", 5)));
        list.init(coupons, null);
        assertTrue(GameTestBed.waitFor(() -> list.getChildAt(0) == list.getAdapter().getView(0, null, list)));
    }

    @Test
    public void recharge_hostMidasAnswersUnpaid() throws Exception {
        payServer.setBalance(openId, 4);
        List<JSONObject> results = pay("gem*10*1", 1);
        ConfirmPayView view = awaitConfirmView();
        assertEquals("去充值", view.mConfirmButton.getText().toString());
        view.mConfirmButton.performClick();
        assertEquals(GameResultCode.RET_FAILED, await(results).getInt("result"));
        // the host's Midas got the recharge order of what the balance lacks
        JSONObject midasOrder = payServer.getLastMidasOrder();
        // The recharge amount is what the balance lacks: price 10 minus balance 4 is 6.
        assertEquals(6, midasOrder.getInt("iAmount"));
        assertEquals(1, bed.serviceClient.payOrders.size());
        assertEquals("midas", bed.serviceClient.payOrders.get(0).getString("kind"));
        assertTrue(bed.serviceClient.payOrders.get(0).getString("params").contains(midasOrder.getString("sMidasNo")));
        assertEquals(4, payServer.getBalance(openId));
        assertEquals(StubPayFuncs.ORDER_OPEN, payServer.getOrderState(payServer.getLastOrderNo()));
    }

    @Test
    public void notLoggedIn_rechargesThroughTheHostsMidas() throws Exception {
        // Clears the login made in setUp; the Midas order is then expected with null loginType and
        // uin.
        GameTestBed.resetAccounts(); // the game has no login any more
        List<JSONObject> results = pay("coin*3*1", 1);
        assertEquals(GameResultCode.RET_FAILED, await(results).getInt("result"));
        assertEquals(1, bed.serviceClient.payOrders.size());
        JSONObject order = bed.serviceClient.payOrders.get(0);
        assertEquals("midas", order.getString("kind"));
        assertTrue(order.isNull("loginType") && order.isNull("uin"));
    }

    @Test
    public void recharge_inThePayPage_whenTheHostHasNoMidas() throws Exception {
        // No balance is set, so it is 0, and without Midas support the recharge goes to the pay
        // page dialog.
        bed.serviceClient.midasSupport = false;
        // no balance, no coupon: recharge straight away
        List<JSONObject> results = pay("gem*10*1", 1);
        assertTrue(GameTestBed.waitFor(() -> ShadowDialog.getLatestDialog() instanceof GamePayWebViewDialog));
        GamePayWebViewDialog dialog = (GamePayWebViewDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog.mWebView).getLastLoadedUrl().startsWith(bed.server.getPayServerUrl()));
        WebViewClient client = shadowOf(dialog.mWebView).getWebViewClient();
        // The page finish is reported by hand before the SMS link is tried.
        client.onPageFinished(dialog.mWebView, shadowOf(dialog.mWebView).getLastLoadedUrl());
        // The sms: link is intercepted: the number comes from the path, the body from the decoded
        // query, so "pay%2010" becomes "pay 10".
        assertTrue(client.shouldOverrideUrlLoading(dialog.mWebView, "sms:10660000?body=pay%2010"));
        assertEquals("10660000", bed.serviceClient.smsMessages.get(0).getString("phoneNumber"));
        assertEquals("pay 10", bed.serviceClient.smsMessages.get(0).getString("message"));
        // Sending the SMS does not answer the game.
        assertTrue(results.isEmpty());
        // Only the pay result URL answers: ret -1 with msg cancel gives RET_CANCEL and closes the
        // dialog, with the balance still 0.
        assertTrue(client.shouldOverrideUrlLoading(dialog.mWebView, GamePayWebViewDialog.PAY_RESULT_URL + "?ret=-1&msg=cancel"));
        assertEquals(GameResultCode.RET_CANCEL, await(results).getInt("result"));
        assertFalse(dialog.isShowing());
        assertEquals(0, payServer.getBalance(openId));
    }

    @Test
    public void cancelInTheConfirmView_cancelsTheOrder() throws Exception {
        payServer.setBalance(openId, 100);
        List<JSONObject> results = pay("gem*10*1", 1);
        awaitConfirmView().mCancelButton.performClick();
        assertEquals(GameResultCode.RET_CANCEL, await(results).getInt("result"));
        assertEquals(StubPayFuncs.ORDER_CANCELED, payServer.getOrderState(payServer.getLastOrderNo()));
        assertEquals(100, payServer.getBalance(openId));
        assertNull(confirmView());
    }

    @Test
    public void backWhileLoading_cancelsThatPaymentOnly() throws Exception {
        // Built directly so two payments run on the same controller; the third argument is null
        // here.
        GamePayController controller = new GamePayController(bed.activity, bed.serviceClient, null);
        String startParams = new JSONObject().put("gameName", "游戏" + GAME).put("url", "").toString();
        // the order answer waits until the user has pressed back on the loading dialog
        CountDownLatch pressed = GameTestBed.hold(GameNetAsyncWorkThread.getInstance());
        payServer.setBalance(openId, 100);
        List<JSONObject> first = new CopyOnWriteArrayList<JSONObject>();
        controller.createOrder(GAME, "sig", openId, openKey, "gem*10*1", "info", 0, 1, "meta", first::add, startParams);
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Released only after both back key events, so the back press reaches the loading dialog
        // while the order answer is still held.
        pressed.countDown();
        assertEquals(GameResultCode.RET_CANCEL, await(first).getInt("result"));
        // with a balance the order is cancelled too (the second answer), and no confirm view asks to pay it
        assertTrue(GameTestBed.waitFor(() -> first.size() == 2));
        assertEquals(StubPayFuncs.ORDER_CANCELED, payServer.getOrderState(payServer.getLastOrderNo()));
        assertNull(confirmView());

        // the next payment on the same controller, without a balance, recharges
        payServer.setBalance(openId, 0);
        List<JSONObject> second = new CopyOnWriteArrayList<JSONObject>();
        // A new reqTime makes a second, separate order; with no balance it is left open and sent
        // to Midas.
        controller.createOrder(GAME, "sig", openId, openKey, "gem*10*1", "info", 0, 2, "meta", second::add, startParams);
        assertEquals(GameResultCode.RET_FAILED, await(second).getInt("result"));
        assertEquals(1, bed.serviceClient.payOrders.size());
        assertEquals(StubPayFuncs.ORDER_OPEN, payServer.getOrderState(payServer.getLastOrderNo()));
    }

    @Test
    public void rechargeOrderCode19_refreshesTheTokenOnce() throws Exception {
        // The Midas order is answered with 19; one token refresh is expected and no order reaches
        // the host.
        payServer.setMidasOrderResult(19); // the account's token is not valid
        List<JSONObject> results = pay("gem*10*1", 1);
        assertEquals(GameResultCode.RET_FAILED, await(results).getInt("result"));
        assertEquals(1, bed.serviceClient.tokenRefreshes.size());
        assertTrue(bed.serviceClient.payOrders.isEmpty());
    }

    @Test
    public void createOrderReplyCodes() throws Exception {
        payServer.setBalance(openId, 100);
        // 9, the same order again: treated as created
        pay("gem*10*1", 5);
        ConfirmPayView first = awaitConfirmView();
        String orderNo = payServer.getLastOrderNo();
        List<JSONObject> results = pay("gem*10*1", 5);
        // The repeated order must show a new confirm view, not reuse the first.
        assertTrue(GameTestBed.waitFor(() -> confirmView() != first));
        assertNotSame(first, confirmView());
        confirmView().mConfirmButton.performClick();
        assertEquals(GameResultCode.RET_SUCCESS, await(results).getInt("result"));
        // Confirming the repeated order pays the same order number.
        assertEquals(orderNo, payServer.getLastOrderNo());
        assertEquals(StubPayFuncs.ORDER_PAID, payServer.getOrderState(orderNo));

        // 3, an openkey that is not the last login's: the game is told to refresh its token
        results = pay("gem*10*1", 6, new JSONObject().put("qbopenid", openId).put("qbopenkey", "old-key"));
        assertEquals(GameResultCode.RET_NEED_REFRESH_TOKEN, await(results).getInt("result"));

        // any other code fails (1: a pay item without a price)
        results = pay("gem", 7);
        assertEquals(GameResultCode.RET_FAILED, await(results).getInt("result"));
        // Only the one paid order took 10 from 100; the refused and failed orders left the balance
        // alone.
        assertEquals(90, payServer.getBalance(openId));
    }
}
