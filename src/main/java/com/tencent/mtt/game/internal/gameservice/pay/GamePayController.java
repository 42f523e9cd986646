/*
 * Runs one in-game payment from order creation to its final result. createOrder (or pay, which
 * wraps it) stores the caller's credentials and purchase fields, shows a loading dialog and sends
 * a createOrder request to the pay server. HTTPS replies come back through onHttpsTaskSuccess and
 * onHttpsTaskFail, which route them by request type through dispatchResponse or dispatchFailure. A
 * created order either opens a confirm view when there is balance or a coupon, leading to a deduct
 * or a recharge, or goes straight to a recharge through Game3rdPartyOrderHelper, whose outcome
 * returns through the IGame3rdPayListener methods. Results go as JSON objects to the single
 * resultCallback, and later steps reuse userInfo, signKey and payInfo, so createOrder must run
 * first.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.tencent.mtt.game.base.net.GameHttpsRequest;
import com.tencent.mtt.game.base.net.GameHttpsResponse;
import com.tencent.mtt.game.base.net.IGameHttpsRequestCallBack;
import com.tencent.mtt.game.base.utils.GameHttpsRequestProxy;
import com.tencent.mtt.game.base.utils.GameResUtils;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.IGamePlayerService;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.GameUtils;
import com.tencent.mtt.game.export.utils.info.GameResultCode;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameplayer.utils.ThreadUtils;
import com.tencent.mtt.game.internal.gameservice.account.GameAccountManager;
import com.tencent.mtt.game.internal.gameservice.account.GameLoadingDialog;
import com.tencent.mtt.game.internal.gameservice.network.GameHttpsCertificatesUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is both the HTTPS callback for its own requests and the listener for the recharge
 * helper, and it keeps the result callback and credentials in fields that each createOrder
 * overwrites, so it follows one payment at a time.
 */
public class GamePayController implements Handler.Callback, IGameHttpsRequestCallBack, IGame3rdPayListener
{

    /**
     * Request type tags are set on each GameHttpsRequest with setType and read back when the reply
     * arrives. Only CREATE_ORDER, CANCEL_ORDER and CONFIRM_ORDER are sent or handled here; any
     * other type falls to the default branches and produces no result.
     */
    public static final byte REQUEST_TYPE_NOTHING = 0;
    public static final byte REQUEST_TYPE_GET_ROOT_PUBLICK_KEY = 1;
    public static final byte REQUEST_TYPE_GET_APP_PUBLICK_KEY = 2;
    public static final byte REQUEST_TYPE_BEGIN_SESSION = 3;
    public static final byte REQUEST_TYPE_SECURE_CALL = 4;
    public static final byte REQUEST_TYPE_QUERY_ACCOUNT_COINT = 5;
    public static final byte REQUEST_TYPE_QUERY_ACCOUNT_ORDER = 6;
    public static final byte REQUEST_TYPE_CREATE_ORDER = 7;
    public static final byte REQUEST_TYPE_CANCEL_ORDER = 8;
    public static final byte REQUEST_TYPE_CONFIRM_ORDER = 9;
    public static final byte REQUEST_TYPE_REQUEST_RECHARGE = 10;

    /**
     * This activity hosts the loading dialog, toasts and the certificate dialog, and its window's
     * decor view hosts ConfirmPayView. createOrderCallback does nothing at all while it is null.
     */
    Activity activity;

    /**
     * createOrder sets this to the openid, or to "nologin" when none is given, and every request
     * passes it through setSignKey.
     */
    private String signKey;
    private String qbOpenid;
    private String qbOpenKey;
    private String customMeta;
    private String payItem;
    private String gameName;
    private int payType;
    /**
     * Sent as lReqTime only on createOrder; the deduct confirm request sends the current clock
     * time instead.
     */
    private long requestTime;

    /**
     * 唤起支付的结果回调
     */
    private ValueCallback<JSONObject> resultCallback;

    /**
     * createOrder sets this to true when the openid is empty. buildAuthParams then uses "nologin"
     * values, and jumpToRechargeInMainProcess skips the qbId lookup.
     */
    private boolean notLoggedIn;

    /**
     * Holds the stUserInfo object built once per createOrder. The same object goes into the
     * create, cancel and deduct requests and into the recharge helper.
     */
    private JSONObject userInfo;

    private IGamePlayerDefaultServiceClient serviceClient;

    /**
     * Starts false and is overwritten with the flag of each request that succeeds, so later
     * requests reuse the certificate choice made for an earlier one.
     */
    private boolean trustCertificate;
    /**
     * showLoading creates this lazily and hideLoading sets it back to null, so each new order gets
     * a fresh dialog with its own back-key handler.
     */
    private GameLoadingDialog loadingDialog;

    private GameStartInfo startInfo;

    /**
     * A new helper replaces this on every recharge. It receives this controller as its pay
     * listener.
     */
    private Game3rdPartyOrderHelper orderHelper;

    /**
     * createOrder resets this to false. It is read only in createOrderCallback, once the order
     * reply has arrived.
     */
    boolean payCanceled; // 如果用户中途取消了支付，不唤起支付页面
    /**
     * Sent as sPayInfo in the create request and passed to ConfirmPayView with the payment
     * situation.
     */
    String payInfo;

    /**
     * Only stores its arguments; no request is sent until createOrder or pay is called.
     */
    public GamePayController(Activity activity, IGamePlayerDefaultServiceClient serviceClient, GameStartInfo startInfo)
    {
        this.activity = activity;
        this.serviceClient = serviceClient;
        this.startInfo = startInfo;
    }

    /**
     * With an order number this asks the server to cancel, and the result comes back later through
     * cancelOrderCallback. Without one there is nothing to cancel on the server, so RET_CANCEL is
     * reported at once.
     */
    public void cancelOrder(PaymentSituation situation)
    {
        if (situation != null && !TextUtils.isEmpty(situation.orderNo))
        {
            sendCancelOrder(situation.orderNo);
        } else
        {
            finishWithResult(GameResultCode.RET_CANCEL, "", 0);
        }
    }

    /**
     * This is the entry point of a payment. It resets payCanceled and shows the loading dialog
     * before anything is parsed, so the back key works while the request is pending.
     * startParamsJson must be a JSON object; gameName and url are optional and default to empty. A
     * string that is not a JSON object is reported as RET_FAILED "Json parse error".
     */
    public void createOrder(String appId, String appSig, String qbOpenid, String qbOpenKey, String payItem, String payInfo,
            int payType, long requestTime, String customMeta, ValueCallback<JSONObject> resultCallback, String startParamsJson)
    {
        payCanceled = false;
        showLoading();
        // The callback is stored before any failure path can run, so finishWithResult in the catch
        // block can reach it.
        this.resultCallback = resultCallback;
        try {
            GamePlayerStatistics.getInstance().statEvent(
                    4,
                    2,
                    -1,
                    0,
                    "");
            JSONObject startParams = new JSONObject(startParamsJson);
            gameName = startParams.optString("gameName", "");
            String url = startParams.optString("url", "");
            // TextUtils.isEmpty treats null and "" alike. Either one switches to the not-logged-in
            // mode and clears the stored openid and key, so nothing from an earlier login carries
            // over.
            if (TextUtils.isEmpty(qbOpenid)) {
                notLoggedIn = true;
                signKey= "nologin";
                this.qbOpenid = "";
                this.qbOpenKey = "";
            } else {
                notLoggedIn = false;
                this.qbOpenid = qbOpenid;
                this.qbOpenKey = qbOpenKey;
                signKey= qbOpenid;
            }
            // This must run after notLoggedIn and the credential fields are set, because
            // buildAuthParams reads them instead of its arguments.
            userInfo = buildAuthParams(appId, url, appSig);
            this.payItem = payItem;
            this.payInfo = payInfo;
            this.payType = payType;
            this.requestTime = requestTime;
            this.customMeta = customMeta;
            // This comes last because sendCreateOrder reads every field assigned above.
            sendCreateOrder();
        } catch (JSONException e) {
            finishWithResult(GameResultCode.RET_FAILED, "Json parse error", 0);
            GamePlayerStatistics.getInstance().statEvent(
                    4,
                    1,
                    500,
                    0,
                    "json parse error " + e.getMessage());
        }
    }

    /**
     * Delegates to jumpToRechargeInMainProcess. A false return means a logged-in user had no qbId;
     * that path has already reported RET_NEED_RELOGIN, so only the failure statistic is recorded
     * here. Any exception thrown while starting the helper is reported as RET_FAILED.
     */
    void startRecharge(final PaymentSituation situation, CouponInfo couponInfo) {
        try {
            GamePlayerStatistics.getInstance().statEvent(
                    7,
                    2,
                    -1,
                    0,
                    "");
            if (jumpToRechargeInMainProcess(situation, couponInfo))
            {
                // When a coupon was chosen, the success event records its number and coin amount
                // joined by a colon; otherwise it records an empty string.
                GamePlayerStatistics.getInstance().statEvent(
                        7,
                        0,
                        -1,
                        0,
                        couponInfo == null ? "" : couponInfo.mCouponNo + ":" + couponInfo.mCoin);
            } else {
                GamePlayerStatistics.getInstance().statEvent(
                        7,
                        1,
                        800,
                        0,
                        "Qbid is empty");
            }
        } catch (Exception e) {
            finishWithResult(GameResultCode.RET_FAILED, "json parse error", 0);
            GamePlayerStatistics.getInstance().statEvent(
                    7,
                    1,
                    800,
                    0,
                    "json parse error " + e.getMessage());
        }
    }

    /**
     * dispatchResponse calls this with a freshly built PaymentSituation when the create result is
     * 0 or 9. The order now exists on the server, so every branch ends in a deduct, a recharge or
     * a server-side cancel, never in silently dropping it.
     */
    public void createOrderCallback(final PaymentSituation situation)
    {
        if (activity != null)
        {
            /**
             * 向应用层询问是否需要确认代金券和金币
             */
            if (situation.hasBalanceOrCoupon() && !payCanceled) {
                // The confirm view is built through ThreadUtils.runOnUiThread, so view work
                // happens on the UI thread whatever thread delivered the HTTPS reply.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cast assumes the decor view is a FrameLayout; the confirm view is
                        // then added on top of the whole activity.
                        FrameLayout framelayout = (FrameLayout) activity.getWindow().getDecorView();
                        ConfirmPayView confirmPayView = new ConfirmPayView(activity, new IConfirmPayViewListener() {
                            @Override
                            public void OnConfirmPay(boolean needRecharge, CouponInfo coupon) {
                                // The view decides: needRecharge starts a recharge with the chosen
                                // coupon, otherwise the order is paid from the balance with the
                                // coupon, which may be null.
                                if (needRecharge) {
                                    startRecharge(situation, coupon);
                                } else {
                                    deductPay(situation, coupon);
                                }
                            }

                            @Override
                            public void OnCancelPay() {
                                // A cancel from the view cancels the order on the server. The pair
                                // of statistics recorded depends on whether the situation needed a
                                // recharge.
                                cancelOrder(situation);

                                if (situation.needRecharge()) {
                                    GamePlayerStatistics.getInstance().statEvent(
                                            7,
                                            2,
                                            -1,
                                            0,
                                            "");
                                    GamePlayerStatistics.getInstance().statEvent(
                                            7,
                                            1,
                                            0,
                                            0,
                                            "");
                                } else {
                                    GamePlayerStatistics.getInstance().statEvent(
                                            5,
                                            2,
                                            -1,
                                            0,
                                            "");
                                    GamePlayerStatistics.getInstance().statEvent(
                                            5,
                                            1,
                                            0,
                                            0,
                                            "");
                                }
                            }
                        });
                        confirmPayView.setUserPayInfo(situation, payInfo);
                        confirmPayView.showConfirmPayView(framelayout);
                    }
                });
            } else {
                /**
                 * 没有余额或代金券时直接充值
                 */
                // After a back key while loading the order is cancelled, balance or not.
                if (!payCanceled) {
                    // With no balance and no coupon there is nothing to confirm, so a recharge
                    // starts with no coupon.
                    startRecharge(situation, null);
                } else {
                    // The order was created even though the user pressed back, so it is cancelled
                    // on the server. The caller already received RET_CANCEL from the dialog's
                    // back-key handler.
                    cancelOrder(situation);
                    GamePlayerStatistics.getInstance().statEvent(
                            7,
                            2,
                            -1,
                            0,
                            "");
                    GamePlayerStatistics.getInstance().statEvent(
                            7,
                            1,
                            0,
                            0,
                            "Canceled when loading");
                }
            }
            // Recorded after either branch. In the UI branch the view is only posted at this
            // point, so the event can be logged before the view appears. It includes the coupon
            // count when the situation has a coupon list.
            GamePlayerStatistics.getInstance().statEvent(
                    4,
                    0,
                    -1,
                    0,
                    situation != null && situation.coupons != null ? "coupons:" + situation.coupons.size() : "");
        }
    }

    /**
     * The result is always RET_CANCEL, whatever the server returned. The server's iResult, or the
     * HTTP code on a transport failure, goes only into sResult. Unlike confirmOrderCallback, this
     * leaves resultCallback set.
     */
    public void cancelOrderCallback(int code, String responseMessage)
    {
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("sResult", code);
            jObject.put("msg", responseMessage);
            jObject.put("result", GameResultCode.RET_CANCEL);
            hideLoading();
            if (resultCallback != null) {
                resultCallback.onReceiveValue(jObject);
            }
        } catch (JSONException e) {
            finishWithResult(GameResultCode.RET_FAILED, "json parse error", 0);
        }
    }

    /**
     * resultCode is already a GameResultCode; tm_code is the server iResult or the HTTP code and
     * goes into sResult. For example, iResult 3 arrives as RET_NEED_REFRESH_TOKEN with sResult 3.
     */
    public void confirmOrderCallback(int resultCode, int tm_code, String tm_msg)
    {
        try {
            JSONObject confirmTokenObject = new JSONObject();
            confirmTokenObject.put("sResult", tm_code);
            confirmTokenObject.put("msg", tm_msg);
            confirmTokenObject.put("result", resultCode);
            hideLoading();
            if (resultCallback != null) {
                resultCallback.onReceiveValue(confirmTokenObject);
            }
            // This reads back the result just stored, so the branch follows resultCode.
            if (confirmTokenObject.optInt("result") == GameResultCode.RET_SUCCESS) {
                GamePlayerStatistics.getInstance().statEvent(
                        6,
                        0,
                        -1,
                        tm_code,
                        tm_msg);
            } else {
                GamePlayerStatistics.getInstance().statEvent(
                        6,
                        1,
                        700,
                        tm_code,
                        tm_msg);
            }
        } catch (JSONException e) {
            GamePlayerStatistics.getInstance().statEvent(
                    6,
                    1,
                    700,
                    0,
                    "json parse error " + e.getMessage());
            finishWithResult(GameResultCode.RET_FAILED, "json parse failed", 0);
        }
        // Cleared on every path, including after the JSON error path's finishWithResult, so any
        // later result for this payment is dropped.
        resultCallback = null;
    }

    /**
     * Called from the confirm view when no recharge is needed. The start event is recorded only
     * when the request was actually sent; sendDeductConfirm reports its own failures.
     */
    void deductPay(PaymentSituation situation, CouponInfo couponInfo) {
        if (situation != null && !TextUtils.isEmpty(situation.orderNo))
        {
            if(sendDeductConfirm(situation.orderNo, couponInfo)) {
                GamePlayerStatistics.getInstance().statEvent(
                        6,
                        2,
                        -1,
                        0,
                        "");
            }
        }
        else
        {
            finishWithResult(GameResultCode.RET_FAILED, "order number is empty", 0);
        }
    }

    /**
     * Maps recharge result codes as follows: 0 is success, 2 is user cancel, -3 needs relogin, and
     * anything else fails. For example {"result":2} gives RET_CANCEL "user cancel" with
     * realSaveNum 0, since optInt defaults to 0. A missing "result" key makes getInt throw, which
     * gives RET_FAILED. This neither hides the loading dialog nor clears the callback.
     */
    public void rechargeCallBack(String responseData)
    {
        try {
            //支付回调响应
            JSONObject rechargeObject = new JSONObject();
            JSONObject jsonData = new JSONObject(responseData);
            int result = jsonData.getInt("result");
            int realSaveNum = jsonData.optInt("realSaveNum");
            if (result == 0) { //充值成功
                rechargeObject.put("result", GameResultCode.RET_SUCCESS);
                rechargeObject.put("msg", "sucess");
            } else if (result == 2) { //充值取消
                rechargeObject.put("result", GameResultCode.RET_CANCEL);
                rechargeObject.put("msg", "user cancel");
            } else if (result == -3) {
                rechargeObject.put("result", GameResultCode.RET_NEED_RELOGIN);
                rechargeObject.put("msg", "need relogin");
            } else { //充值失败
                rechargeObject.put("result", GameResultCode.RET_FAILED);
                rechargeObject.put("msg", "pay failed");
            }
            rechargeObject.put("realSaveNum", realSaveNum);
            if (resultCallback != null) {
                resultCallback.onReceiveValue(rechargeObject);
            }
        } catch (JSONException e) {
            finishWithResult(GameResultCode.RET_FAILED, "json parse error", 0);
        }
    }

    /**
     * Builds the createOrder body. The obj/func envelope repeats the server and function names set
     * on the request itself. sMdsAppid is the host's offer id only when the host supports it and
     * the id is non-empty; otherwise the constant value is sent. The reply arrives tagged
     * CREATE_ORDER.
     */
    private void sendCreateOrder()
    {
        try {
            JSONObject dataObject = new JSONObject();
            dataObject.put("lReqTime", requestTime);
            dataObject.put("sCustomMeta", customMeta);
            dataObject.put("sPayInfo", payInfo);
            dataObject.put("sPayItem", payItem);
            if (!serviceClient.getHostMidasSupport()) {
                dataObject.put("sMdsAppid", "YOUR_MIDAS_APP_ID");
            } else {
                String offerId = serviceClient.getHostMidasOfferId();
                if (TextUtils.isEmpty(offerId)) {
                    dataObject.put("sMdsAppid", "YOUR_MIDAS_APP_ID");
                } else {
                    dataObject.put("sMdsAppid", offerId);
                }
            }
            // sChannel is added only when there is start info with a non-empty ch; otherwise the
            // key is absent rather than empty.
            if (startInfo != null && !TextUtils.isEmpty(startInfo.ch))
            {
                dataObject.put("sChannel", startInfo.ch);
            }
            dataObject.put("stUserInfo", userInfo);

            JSONObject jObject = new JSONObject();
            jObject.put("obj", GameUtils.getGamePayServer(startInfo));
            jObject.put("func", "createOrder");
            jObject.put("data", dataObject);

            GameHttpsRequest request = new GameHttpsRequest();
            request.setServerName(GameUtils.getGamePayServer(startInfo));
            request.setFuncName("createOrder");
            request.setHttpsCallBack(this);
            request.setSignKey(signKey);
            request.put(jObject);
            request.setType(REQUEST_TYPE_CREATE_ORDER);
            request.setTrustCertificate(trustCertificate);
            GameHttpsRequestProxy.send(request);

            // The sandbox toast is shown right after sending and does not wait for the reply.
            if (GameUtils.isSandbox(startInfo))
            {
                GameUtils.postToast(activity, "沙箱环境");
            }
        } catch (JSONException e) {
            finishWithResult(GameResultCode.RET_FAILED, "Json parse error", 0);
            GamePlayerStatistics.getInstance().statEvent(
                    4,
                    1,
                    500,
                    0,
                    "json parse error " + e.getMessage());
        }
    }


    /**
     * When notLoggedIn is set, both credential keys are "nologin". Otherwise the stored openid and
     * key are used, not any value passed in by a caller.
     */
    private JSONObject buildAuthParams(String appId, String url, String appSig) throws JSONException {
        JSONObject stUserInfo = new JSONObject();
        stUserInfo.put("sAppSig", appSig);
        stUserInfo.put("sUrl", url);
        stUserInfo.put("sAppid", appId);
        if (notLoggedIn) {
            stUserInfo.put("sQBOpenKey", "nologin");
            stUserInfo.put("sQBOpenid", "nologin");
        } else {
            stUserInfo.put("sQBOpenKey", qbOpenKey);
            stUserInfo.put("sQBOpenid", qbOpenid);
        }
        return stUserInfo;
    }

    /**
     * Sends userCancelOrder with the userInfo and signKey from the last createOrder. Its reply or
     * failure ends in cancelOrderCallback.
     */
    private void sendCancelOrder(String orderNo) {
        try {
            JSONObject dataObject = new JSONObject();
            dataObject.put("sOrderNo", orderNo);
            dataObject.put("stUserInfo", userInfo);
            JSONObject jObject = new JSONObject();
            jObject.put("obj", GameUtils.getGamePayServer(startInfo));
            jObject.put("func", "userCancelOrder");
            jObject.put("data", dataObject);
            GameHttpsRequest request = new GameHttpsRequest();
            request.setServerName(GameUtils.getGamePayServer(startInfo));
            request.setFuncName("userCancelOrder");
            request.setHttpsCallBack(GamePayController.this);
            request.setSignKey(signKey);
            request.put(jObject);
            request.setType(REQUEST_TYPE_CANCEL_ORDER);
            request.setTrustCertificate(trustCertificate);
            GameHttpsRequestProxy.send(request);
        } catch (JSONException e) {
            finishWithResult(GameResultCode.RET_FAILED, "json parse error", 0);
        }
    }

    /**
     * Returns true as soon as the request is handed to the proxy, not when the server confirms;
     * the real outcome arrives later through confirmOrderCallback. The coupon is sent as a
     * one-element vPaymentCoupon array, and the key is left out when there is no coupon.
     */
    private boolean sendDeductConfirm(String orderNo, CouponInfo couponInfo) {
        try {
            GamePlayerStatistics.getInstance().statEvent(
                    5,
                    2,
                    -1,
                    0,
                    "");
            JSONObject dataObject = new JSONObject();
            dataObject.put("sOrderNo", orderNo);
            dataObject.put("lReqTime", System.currentTimeMillis());//添加扣点确认调用的应用层request time
            if (couponInfo != null) {
                JSONArray vPaymentCoupon = new JSONArray();
                vPaymentCoupon.put(couponInfo.mCouponNo);
                dataObject.put("vPaymentCoupon", vPaymentCoupon);
            }
            dataObject.put("stUserInfo", userInfo);

            JSONObject jObject = new JSONObject();
            jObject.put("obj", GameUtils.getGamePayServer(startInfo));
            jObject.put("func", "receiveDeductConfirm");
            jObject.put("data", dataObject);
            GameHttpsRequest request = new GameHttpsRequest();
            request.setServerName(GameUtils.getGamePayServer(startInfo));
            request.setFuncName("receiveDeductConfirm");
            request.setHttpsCallBack(GamePayController.this);
            request.setSignKey(signKey);
            request.put(jObject);
            request.setType(REQUEST_TYPE_CONFIRM_ORDER);
            request.setTrustCertificate(trustCertificate);
            GameHttpsRequestProxy.send(request);
            // This success event means only that the request was sent.
            GamePlayerStatistics.getInstance().statEvent(
                    5,
                    0,
                    -1,
                    0,
                    "");
            return true;
        } catch (JSONException e) {
            finishWithResult(GameResultCode.RET_FAILED, "json parse error", 0);
            GamePlayerStatistics.getInstance().statEvent(
                    5,
                    1,
                    600,
                    0,
                    "json parse error " + e.getMessage());
        }
        return false;
    }

    /**
     * Handles transport failures; errorCode is the HTTP response code. A create failure reports
     * RET_FAILED with that code in sResult and hides the loading dialog. A cancel failure still
     * reports RET_CANCEL through cancelOrderCallback, and a confirm failure reports RET_FAILED
     * through confirmOrderCallback.
     */
    void dispatchFailure(int errorCode, String errorMsg, byte requestType)
    {
        try {
            switch (requestType) {
                case REQUEST_TYPE_CREATE_ORDER:
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("msg", errorMsg);
                    jsonObject.put("result", GameResultCode.RET_FAILED);
                    jsonObject.put("sResult", errorCode);
                    if (resultCallback != null) {
                        resultCallback.onReceiveValue(jsonObject);
                    }
                    GamePlayerStatistics.getInstance().statEvent(
                            4,
                            1,
                            500,
                            errorCode,
                            errorMsg);
                    hideLoading();
                    break;
                case REQUEST_TYPE_CANCEL_ORDER:
                    cancelOrderCallback(errorCode, errorMsg);
                    break;
                case REQUEST_TYPE_CONFIRM_ORDER:
                    confirmOrderCallback(GameResultCode.RET_FAILED, errorCode, errorMsg);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            finishWithResult(GameResultCode.RET_FAILED, "json parse error", 0);
        }
    }

    /**
     * Parses the "rsp" object and branches on the request type. Every handled type needs an
     * integer iResult; if it is missing or not valid JSON, the catch block reports RET_FAILED
     * "data parse error".
     */
    void dispatchResponse(String jsonString, byte requestType)
    {
        try {
            JSONObject jsonData = new JSONObject(jsonString);
            switch (requestType) {
                case GamePayController.REQUEST_TYPE_CONFIRM_ORDER:
                    // For example, iResult 0 gives RET_SUCCESS, 3 gives RET_NEED_REFRESH_TOKEN,
                    // and any other value such as 5 gives RET_FAILED with sResult 5.
                    int resultCode = jsonData.getInt("iResult");
                    int tm_code = GameResultCode.RET_FAILED;
                    if (resultCode == 0) {
                        tm_code = GameResultCode.RET_SUCCESS;
                    } else if (resultCode == 3) { // accessToken 失效重新生成
                        tm_code = GameResultCode.RET_NEED_REFRESH_TOKEN;
                    }
                    String tm_msg = jsonData.optString("sErrMsg", "");
                    confirmOrderCallback(tm_code, resultCode, tm_msg);
                    break;
                case GamePayController.REQUEST_TYPE_CANCEL_ORDER:
                    cancelOrderCallback(jsonData.getInt("iResult"), jsonData.optString("sErrMsg", ""));
                    break;
                case GamePayController.REQUEST_TYPE_CREATE_ORDER:
                    int iResult = jsonData.getInt("iResult");
                    // Both 0 and 9 count as a created order and move on to the payment step.
                    if (iResult == 0 || iResult == 9) {
                        createOrderCallback(new PaymentSituation(gameName, jsonData));
                    } else if (iResult == 3) {//accessToken 失效重新生成
                        String err = jsonData.optString("sErrMsg", "");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("msg", err);
                        jsonObject.put("result", GameResultCode.RET_NEED_REFRESH_TOKEN);
                        jsonObject.put("sResult", iResult);
                        if (resultCallback != null) {
                            resultCallback.onReceiveValue(jsonObject);
                        }
                        GamePlayerStatistics.getInstance().statEvent(
                                4,
                                1,
                                502,
                                iResult,
                                err);
                    } else {
                        String err = jsonData.optString("sErrMsg", "");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("msg", err);
                        jsonObject.put("result", GameResultCode.RET_FAILED);
                        jsonObject.put("sResult", iResult);
                        if (resultCallback != null) {
                            resultCallback.onReceiveValue(jsonObject);
                        }
                        GamePlayerStatistics.getInstance().statEvent(
                                4,
                                1,
                                500,
                                iResult,
                                err);
                    }
                    // Runs after every create outcome, including the success case where
                    // createOrderCallback may only have posted the confirm view.
                    hideLoading();
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            // finishWithResult hides the dialog on this path. A statistic is recorded only for
            // confirm and create; a cancel parse error reports only the failure.
            finishWithResult(GameResultCode.RET_FAILED, "data parse error", 0);
            switch (requestType) {
                case REQUEST_TYPE_CONFIRM_ORDER:
                    GamePlayerStatistics.getInstance().statEvent(
                            6,
                            1,
                            700,
                            0,
                            "json parse error " + e.getMessage());
                    break;
                case REQUEST_TYPE_CREATE_ORDER:
                    GamePlayerStatistics.getInstance().statEvent(
                            4,
                            1,
                            500,
                            0,
                            "json parse error " + e.getMessage());
                    break;
            }
        }
    }

    /**
     * Adapts the JSON results of createOrder into PayResult. result defaults to -2 and realSaveNum
     * to 0 when a key is missing. callback must not be null, because it is called for every
     * result.
     */
    public void pay(String appId, String appSig, String qbOpenid, String qbOpenKey, String payItem, String payInfo,
            int payType, long requestTime, String customMeta, final ValueCallback<IGamePlayerService.PayResult> callback, String startParams) {
        createOrder(appId, appSig, qbOpenid, qbOpenKey, payItem, payInfo, payType, requestTime, customMeta, new ValueCallback() {

            @Override
            public void onReceiveValue(Object responseData) {
                handleResult((JSONObject)responseData);
            }

            public void handleResult(JSONObject responseData) {
                callback.onReceiveValue(new IGamePlayerService.PayResult(responseData.optInt("result", -2), responseData.optString("msg"), responseData.optInt("realSaveNum")));
            }
        }, startParams);
    }

    /**
     * A logged-in user needs a qbId from the account store; if there is none, RET_NEED_RELOGIN is
     * reported and false is returned. When not logged in, qbId stays null and the recharge still
     * starts. The helper reports back through the on3rdPay methods.
     */
    public boolean jumpToRechargeInMainProcess(final PaymentSituation situation, CouponInfo couponInfo) {
        String qbId = null;
        if (!notLoggedIn) {
            GameUserInfo gameUserInfo = GameAccountManager.getInstance().getGameAccountByQbOpenId(qbOpenid);
            if (gameUserInfo != null && !TextUtils.isEmpty(gameUserInfo.qbId)) {
                qbId = gameUserInfo.qbId;
            } else {
                finishWithResult(GameResultCode.RET_NEED_RELOGIN, "QbId is empty.", 0);
                return false;
            }
        }

        orderHelper = new Game3rdPartyOrderHelper(this, activity, serviceClient, startInfo);
        orderHelper.recharge(situation, userInfo, couponInfo, qbId, false);
        return true;
    }

    /**
     * This is the common exit. It hides the loading dialog and sends result, msg and realSaveNum.
     * It does not clear resultCallback, so one payment can reach the caller more than once.
     */
    void finishWithResult(int result, String msg, int realSaveNum) {
        hideLoading();
        JSONObject cancelObject = new JSONObject();
        try {
            cancelObject.put("result", result);
            cancelObject.put("msg", msg);
            cancelObject.put("realSaveNum", realSaveNum);
        } catch (JSONException e) {
        }
        if (resultCallback != null) {
            resultCallback.onReceiveValue(cancelObject);
        }
    }

    /**
     * Reuses a dialog that is still showing; otherwise it creates one whose back key marks the
     * payment as cancelled. The text comes from the game_player_paying resource.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new GameLoadingDialog(activity) {

                @Override
                public boolean onKeyUp(int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Setting payCanceled while the dialog is showing stops
                        // createOrderCallback from starting a recharge or showing the confirm view
                        // when the order arrives later. That path cancels the order instead. The
                        // caller has already been told RET_CANCEL here, so it may receive a second
                        // result when the cancel response arrives.
                        payCanceled = true;
                        finishWithResult(GameResultCode.RET_CANCEL, "user cancel", 0);
                    }
                    // The key is still passed to the dialog's own handling after the cancel is
                    // recorded.
                    return super.onKeyUp(keyCode, event);
                }
            };
            loadingDialog.updateText(GameResUtils.getString("game_player_paying"));
        }
        loadingDialog.show();
    }

    /**
     * The dialog is dropped after dismissal, so the next showLoading builds a new one. Calling
     * this twice is harmless.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The trust flag is saved before dispatching, so any request sent while handling this reply
     * already reuses it. Only the "rsp" part of the response is parsed.
     */
    public void onHttpsTaskSuccess(GameHttpsRequest request, GameHttpsResponse response)
    {
        trustCertificate = request.getTrustCertificate();
        dispatchResponse(response.getResponseData("rsp").toString(), request.getType());
    }

    @Override
    public void onHttpsTaskFail(GameHttpsRequest request)
    {
        // Passes the HTTP code, the failure reason and the request type tag to dispatchFailure.
        dispatchFailure(request.getHttpRspCode(), request.getFailedReason(), request.getType());
    }

    public void onHttpsAlert(GameHttpsRequest request)
    {
        // Shows the certificate notice with the default listener; the request's final outcome
        // still arrives through the success or failure callback.
        GameHttpsCertificatesUtils.showCertificateNotifyDialog(activity, request, GameHttpsCertificatesUtils.getDefaultUserCertificatesListener());
    }

    @Override
    public void on3rdPaySuccess(int realSaveNum)
    {
        finishWithResult(GameResultCode.RET_SUCCESS, "", realSaveNum);
    }

    @Override
    public void on3rdPayFail(int errorCode, String errorMsg)
    {
        // The message joins the text and the code, e.g. "timeout" and 5 become "timeout;5".
        finishWithResult(GameResultCode.RET_FAILED, errorMsg + ";" + errorCode, 0);
    }

    @Override
    public void on3rdPayNeedRelogin()
    {
        finishWithResult(GameResultCode.RET_NEED_RELOGIN, "need relogin", 0);
    }

    @Override
    public void on3rdPayCancel()
    {
        // This reports RET_CANCEL like the back key does, but it leaves payCanceled unchanged.
        finishWithResult(GameResultCode.RET_CANCEL, "user cancel", 0);
    }

    @Override
    public void on3rdPayPrepairStart()
    {

    }

    @Override
    public void on3rdPayPrepaired()
    {
        // The create reply usually hides the dialog already; hideLoading does nothing when there
        // is no dialog.
        hideLoading();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Returning false for every message consumes none, so a Handler using this callback falls
        // through to its own handleMessage.
        return false;
    }

}
