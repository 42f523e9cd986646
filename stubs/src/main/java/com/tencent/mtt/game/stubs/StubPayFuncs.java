/*
 * Stand-in for the pay server's order funcs (POST /pay/<serverName>/<funcName>, body
 * {"obj":..,"func":..,"data":{..,"stUserInfo":{"sQBOpenid":..,"sQBOpenKey":..,"sAppid":..}}}):
 * createOrder (price from the payItem "id*price*count", the user's balance and coupons),
 * userCancelOrder, receiveDeductConfirm (takes the price, less the coupon, from the balance) and
 * createMidasOrder (a recharge order and its pay-page URL; anonymous, platform type 5, without a
 * login). Every request must be signed (X-Sign) with the user's qbopenid, or "nologin" without
 * a login. The rsp carries "iResult" (0 ok,
 * 1 bad parameter, 3 openkey expired, 4 no such order, 5 balance not enough, 6 coupon not usable,
 * 9 the same order exists already) and "sErrMsg". A logged-in user's qbopenkey must be the one
 * StubAccountFuncs gave at the last game-center login (an older one has expired). Tests and the
 * example put the data in through setBalance and addCoupon; setMidasOrderResult makes
 * createMidasOrder answer another code (e.g. 19, on which the client refreshes the token).
 */
package com.tencent.mtt.game.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubPayFuncs {

    public static final int RESULT_OK = 0;
    public static final int RESULT_BAD_PARAM = 1;
    public static final int RESULT_KEY_EXPIRED = 3;
    public static final int RESULT_NO_ORDER = 4;
    public static final int RESULT_BALANCE_NOT_ENOUGH = 5;
    public static final int RESULT_BAD_COUPON = 6;
    public static final int RESULT_ORDER_EXISTS = 9;

    public static final String ORDER_OPEN = "open";
    public static final String ORDER_PAID = "paid";
    public static final String ORDER_CANCELED = "canceled";

    private static class Coupon {
        String no;
        int coin;
        int type;
        long deadline;
    }

    private static class Order {
        String no;
        String qbOpenId;
        String appId;
        String payItem;
        long reqTime;
        int price;
        String state = ORDER_OPEN;
    }

    private final StubGameServer mServer;
    private final Map<String, Integer> mBalances = new HashMap<>();
    private final Map<String, Map<String, Coupon>> mCoupons = new HashMap<>();
    private final Map<String, Order> mOrders = new LinkedHashMap<>();
    private JSONObject mLastMidasOrder;
    private int mMidasOrderResult = RESULT_OK;
    private int mNextNo = 1;

    public StubPayFuncs(StubGameServer server) {
        mServer = server;
    }

    // ---- data, through Java calls ----

    public synchronized void setBalance(String qbOpenId, int balance) {
        mBalances.put(qbOpenId, balance);
    }

    public synchronized int getBalance(String qbOpenId) {
        Integer balance = mBalances.get(qbOpenId);
        return balance == null ? 0 : balance;
    }

    /** type: 0 general, 1 dedicated, 2 multiple; deadline in seconds */
    public synchronized void addCoupon(String qbOpenId, String couponNo, int coin, int type, long deadline) {
        Coupon coupon = new Coupon();
        coupon.no = couponNo;
        coupon.coin = coin;
        coupon.type = type;
        coupon.deadline = deadline;
        couponsOf(qbOpenId).put(couponNo, coupon);
    }

    public synchronized boolean hasCoupon(String qbOpenId, String couponNo) {
        return couponsOf(qbOpenId).containsKey(couponNo);
    }

    public synchronized String getLastOrderNo() {
        String last = null;
        for (String no : mOrders.keySet()) {
            last = no;
        }
        return last;
    }

    /** open, paid, canceled; null for an unknown order */
    public synchronized String getOrderState(String orderNo) {
        Order order = mOrders.get(orderNo);
        return order == null ? null : order.state;
    }

    /** The last recharge order: sMidasNo, sOrderNo, sQBOpenid, iAmount, sMdsAppid. */
    public synchronized JSONObject getLastMidasOrder() {
        return mLastMidasOrder;
    }

    /** Every createMidasOrder from now on answers this code (RESULT_OK: a recharge order). */
    public synchronized void setMidasOrderResult(int code) {
        mMidasOrderResult = code;
    }

    // ---- funcs ----

    public synchronized JSONObject createOrder(JSONObject req, boolean sandbox) throws StubGameServer.Fail, JSONException {
        JSONObject data = data(req);
        JSONObject user = checkUser(data);
        String qbOpenId = user.optString("sQBOpenid");
        if (keyExpired(user)) {
            return result(RESULT_KEY_EXPIRED, "openkey expired");
        }
        String payItem = data.optString("sPayItem");
        int price = priceOf(payItem);
        if (price <= 0) {
            return result(RESULT_BAD_PARAM, "bad payItem " + payItem);
        }
        String appId = user.optString("sAppid");
        long reqTime = data.optLong("lReqTime");
        for (Order order : mOrders.values()) {
            if (ORDER_OPEN.equals(order.state) && order.qbOpenId.equals(qbOpenId) && order.appId.equals(appId)
                    && order.payItem.equals(payItem) && order.reqTime == reqTime) {
                return orderInfo(RESULT_ORDER_EXISTS, "order exists", order);
            }
        }
        Order order = new Order();
        order.no = "order" + (mNextNo++);
        order.qbOpenId = qbOpenId;
        order.appId = appId;
        order.payItem = payItem;
        order.reqTime = reqTime;
        order.price = price;
        mOrders.put(order.no, order);
        return orderInfo(RESULT_OK, "", order);
    }

    public synchronized JSONObject userCancelOrder(JSONObject req, boolean sandbox) throws StubGameServer.Fail, JSONException {
        JSONObject data = data(req);
        JSONObject user = checkUser(data);
        Order order = openOrder(data.optString("sOrderNo"), user.optString("sQBOpenid"));
        if (order == null) {
            return result(RESULT_NO_ORDER, "no such order");
        }
        order.state = ORDER_CANCELED;
        return result(RESULT_OK, "");
    }

    public synchronized JSONObject receiveDeductConfirm(JSONObject req, boolean sandbox) throws StubGameServer.Fail, JSONException {
        JSONObject data = data(req);
        JSONObject user = checkUser(data);
        String qbOpenId = user.optString("sQBOpenid");
        if (keyExpired(user)) {
            return result(RESULT_KEY_EXPIRED, "openkey expired");
        }
        Order order = openOrder(data.optString("sOrderNo"), qbOpenId);
        if (order == null) {
            return result(RESULT_NO_ORDER, "no such order");
        }
        Coupon coupon = null;
        JSONArray couponNos = data.optJSONArray("vPaymentCoupon");
        if (couponNos != null && couponNos.length() > 0) {
            coupon = couponsOf(qbOpenId).get(couponNos.optString(0));
            if (coupon == null || coupon.deadline < System.currentTimeMillis() / 1000) {
                return result(RESULT_BAD_COUPON, "coupon not usable");
            }
        }
        int pay = Math.max(order.price - (coupon != null ? coupon.coin : 0), 0);
        int balance = getBalance(qbOpenId);
        if (balance < pay) {
            return result(RESULT_BALANCE_NOT_ENOUGH, "balance not enough");
        }
        mBalances.put(qbOpenId, balance - pay);
        if (coupon != null) {
            couponsOf(qbOpenId).remove(coupon.no);
        }
        order.state = ORDER_PAID;
        JSONObject rsp = result(RESULT_OK, "");
        rsp.put("iBalance", balance - pay);
        return rsp;
    }

    public synchronized JSONObject createMidasOrder(JSONObject req, boolean sandbox) throws StubGameServer.Fail, JSONException {
        JSONObject data = data(req);
        JSONObject user = checkUser(data);
        String qbOpenId = user.optString("sQBOpenid");
        if (mMidasOrderResult != RESULT_OK) {
            return result(mMidasOrderResult, "refused");
        }
        // without an order: a plain recharge, the pay page asks for the amount (0)
        int amount = 0;
        String orderNo = data.optString("sOrderNo");
        if (orderNo.length() > 0) {
            Order order = openOrder(orderNo, qbOpenId);
            if (order == null) {
                return result(RESULT_NO_ORDER, "no such order");
            }
            Coupon coupon = couponsOf(qbOpenId).get(data.optString("sCouponNo"));
            amount = Math.max(order.price - (coupon != null ? coupon.coin : 0) - getBalance(qbOpenId), 0);
        }
        JSONObject midasOrder = new JSONObject();
        midasOrder.put("sMidasNo", "midas" + (mNextNo++));
        midasOrder.put("sOrderNo", orderNo);
        midasOrder.put("sQBOpenid", qbOpenId);
        midasOrder.put("iAmount", amount);
        midasOrder.put("sMdsAppid", data.optString("sMdsAppid"));
        mLastMidasOrder = midasOrder;
        String payUrl;
        try {
            payUrl = mServer.getPayServerUrl() + "/" + req.optString("obj") + "/midasPay?params="
                    + URLEncoder.encode(midasOrder.toString(), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        JSONObject rsp = result(RESULT_OK, "");
        rsp.put("sMdsPayUrl", payUrl);
        if ("nologin".equals(qbOpenId)) {
            // without a login: the anonymous pay page (platform type 5)
            JSONObject stParam = new JSONObject();
            stParam.put("iPlatType", 5);
            stParam.put("sUrl", payUrl);
            rsp.put("stParam", stParam);
        }
        return rsp;
    }

    // ---- helpers ----

    private static JSONObject data(JSONObject req) {
        JSONObject data = req.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }

    /** The request's user; the body must be signed with its qbopenid. */
    private JSONObject checkUser(JSONObject data) throws StubGameServer.Fail {
        JSONObject user = data.optJSONObject("stUserInfo");
        if (user == null || !mServer.checkSign(user.optString("sQBOpenid"))) {
            throw new StubGameServer.Fail(-1, "bad sign", 403);
        }
        return user;
    }

    /** Not the key of the user's last game-center login ("nologin" has none). */
    private boolean keyExpired(JSONObject user) {
        String qbOpenId = user.optString("sQBOpenid");
        if ("nologin".equals(qbOpenId)) {
            return false;
        }
        String key = mServer.funcs(StubAccountFuncs.class).getQbOpenKey(user.optString("sAppid"), qbOpenId);
        return key == null || !key.equals(user.optString("sQBOpenKey"));
    }

    private Map<String, Coupon> couponsOf(String qbOpenId) {
        Map<String, Coupon> coupons = mCoupons.get(qbOpenId);
        if (coupons == null) {
            coupons = new LinkedHashMap<>();
            mCoupons.put(qbOpenId, coupons);
        }
        return coupons;
    }

    private Order openOrder(String orderNo, String qbOpenId) {
        Order order = mOrders.get(orderNo);
        if (order == null || !ORDER_OPEN.equals(order.state) || !order.qbOpenId.equals(qbOpenId)) {
            return null;
        }
        return order;
    }

    /** payItem "id*price*count" (count optional): price * count, or 0 when malformed */
    private static int priceOf(String payItem) {
        String[] parts = payItem.split("\\*");
        try {
            return parts.length < 2 ? 0 : Integer.parseInt(parts[1]) * (parts.length > 2 ? Integer.parseInt(parts[2]) : 1);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject result(int code, String msg) throws JSONException {
        JSONObject rsp = new JSONObject();
        rsp.put("iResult", code);
        rsp.put("sErrMsg", msg);
        return rsp;
    }

    private JSONObject orderInfo(int code, String msg, Order order) throws JSONException {
        JSONObject rsp = result(code, msg);
        rsp.put("sOrderNo", order.no);
        rsp.put("iPrice", order.price);
        rsp.put("iBalance", getBalance(order.qbOpenId));
        JSONArray coupons = new JSONArray();
        long now = System.currentTimeMillis() / 1000;
        for (Coupon coupon : couponsOf(order.qbOpenId).values()) {
            JSONObject item = new JSONObject();
            item.put("sCouponNo", coupon.no);
            item.put("iCoin", coupon.coin);
            item.put("iType", coupon.type);
            item.put("lDeadline", coupon.deadline);
            item.put("iStatus", coupon.deadline < now ? 1 : 0);
            coupons.put(item);
        }
        rsp.put("vCoupon", coupons);
        return rsp;
    }
}
