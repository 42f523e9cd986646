/*
 * Runs a game's third-party payments, either a Midas recharge or a WeChat Pay order, and reports
 * each outcome to an IGame3rdPayListener and to the quality statistics. callMidas and callWxPay
 * only build a request object and post it to a main-looper Handler. handleMessage then either
 * opens a GamePayWebViewDialog or asks the host service client to pay, passing it a callback. The
 * host callbacks and the dialog's onPayFinish both end in handlePayResult, which maps the result
 * code to a listener call and a statistic. The cancelled flag only stops a web view dialog from
 * being opened.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.utils.GameCommonUtils;
import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;

import org.json.JSONObject;

public class Game3rdPartyPayHelper implements Handler.Callback, GamePayWebViewDialog.PayWebViewDialogListener {
    /**
     * handlePayResult and both result parsers compare these codes as the literal values 0, -1, -2
     * and -3, so changing a value here would not change that behaviour.
     */
    public static final int RET_SUCCESS = 0;
    public static final int RET_CANCEL = -1;
    public static final int RET_FAILED = -2;
    public static final int RET_NEED_RELOGIN = -3;

    /**
     * Holds one Midas request, built on the caller's thread and handed to handleMessage in
     * msg.obj; uin, token and loginType keep their defaults (null, null, 0) when noLogin is true.
     */
    private class MidasPayRequest {
        public String params;
        public boolean useWebView;
        public String url;
        public boolean noLogin;
        public String uin;
        public String token;
        public int loginType;
    }

    private class WxPayRequest {
        public String orderInfo;
        public String sessionId;
    }

    private Context context;
    IGame3rdPayListener listener;
    private IGamePlayerDefaultServiceClient serviceClient;
    private GameStartInfo startInfo;
    GameUserInfo userInfo;
    private Handler handler;
    /**
     * Set by cancel() and never reset in this class; it is not checked on the host payment path or
     * on the WeChat Pay path.
     */
    private boolean cancelled;
    /**
     * Kept so that a second Midas request does not open another dialog while this one is showing.
     */
    private GamePayWebViewDialog payWebViewDialog;

    public Game3rdPartyPayHelper(IGame3rdPayListener listener, Context context, IGamePlayerDefaultServiceClient serviceClient, GameStartInfo startInfo, GameUserInfo userInfo) {
        this.context = context;
        this.listener = listener;
        this.serviceClient = serviceClient;
        this.startInfo = startInfo;
        this.userInfo = userInfo;
        // Because of the main looper, handleMessage, the dialog creation and the host pay calls
        // run on the UI thread, whatever thread calls callMidas or callWxPay.
        this.handler = new Handler(Looper.getMainLooper(), this);
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * params is dereferenced at once, so null throws a NullPointerException; the check is a plain
     * substring match, so "params=" anywhere in the string selects the URL path.
     */
    public void callMidas(String params, boolean noLogin) {
        MidasPayRequest midasPayRequest = new MidasPayRequest();
        midasPayRequest.noLogin = noLogin;

        if(params.contains("params=")) {//传入的是带params的url时，取出其中params里的值作为参数
            midasPayRequest.url = params;
            Uri uri = Uri.parse(params);
            if (uri != null) {
                try {
                    midasPayRequest.params = GameCommonUtils.urlDecode(uri.getQueryParameter("params"));
                } catch (Throwable e) {
                    // Any exception from parsing or decoding falls back to the raw string as
                    // params, while url still holds that same string.
                    midasPayRequest.params = params;
                }
            } else {
                midasPayRequest.params = params;
            }
        }
        else{//传过来的参数就是params，不需要进一步处理
            midasPayRequest.params = params;
            midasPayRequest.url = "";
        }

        // The web view is chosen when the host lacks Midas support or has an empty offer id; for
        // example, support true with offer id "" still picks the web view.
        if(!serviceClient.getHostMidasSupport() || TextUtils.isEmpty(serviceClient.getHostMidasOfferId())) {
            midasPayRequest.useWebView = true;
        }
        else {
            midasPayRequest.useWebView = false;
        }

        // With noLogin false, userInfo is dereferenced here without a null check, so a null
        // userInfo throws a NullPointerException.
        if(!midasPayRequest.noLogin) {
            midasPayRequest.uin = userInfo.tencentUin;
            midasPayRequest.token = userInfo.tencentToken;
            midasPayRequest.loginType = userInfo.type;
        }

        // what 0 marks a Midas request and what 1 a WeChat Pay request; handleMessage dispatches
        // on these values.
        Message msg = this.handler.obtainMessage(0);
        msg.obj = midasPayRequest;
        this.handler.sendMessage(msg);
    }

    public void callWxPay(String orderInfo, String sessionId) {
        WxPayRequest wxPayRequest = new WxPayRequest();
        wxPayRequest.orderInfo = orderInfo;
        wxPayRequest.sessionId = sessionId;

        Message msg = this.handler.obtainMessage(1);
        msg.obj = wxPayRequest;
        this.handler.sendMessage(msg);
    }

    /**
     * Returns false only for what values other than 0 and 1, leaving those messages to the
     * Handler's other handling.
     */
    public boolean handleMessage(Message msg) {
        if (msg.what == 0) {
            MidasPayRequest midasPayRequest = (MidasPayRequest) msg.obj;

            // Records trigger event 9 before any payment attempt; handlePayResult later records
            // the matching success or error event with the same id.
            GameStatEventInfo statEventInfo = GameStatEventInfo.createTriggerStatEvent(9);
            if (this.userInfo != null) {
                statEventInfo.qbopenid = this.userInfo.qbOpenId;
                statEventInfo.loginType = this.userInfo.type;
            }
            GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);

            if (midasPayRequest.useWebView) {
                // The request is dropped silently when a dialog is already showing or cancel() was
                // called; no listener callback follows, so the caller gets no result for it.
                if((this.payWebViewDialog == null || !this.payWebViewDialog.isShowing()) && !this.cancelled) {
                    this.payWebViewDialog = new GamePayWebViewDialog(this.context);
                    this.payWebViewDialog.setMidasPayListener(this);
                    this.payWebViewDialog.setUrl(midasPayRequest.url);
                    if(!midasPayRequest.noLogin) {
                        this.payWebViewDialog.setUinAndToken(midasPayRequest.uin, midasPayRequest.token, midasPayRequest.loginType);
                    }
                    this.payWebViewDialog.prepair();
                }
            } else {
                // Sandbox is on when the start info asks for it or when the game environment is
                // anything but 0; for example, sandboxEnv 0 with environment 2 still gives
                // sandbox.
                boolean isSandbox = this.startInfo != null ? this.startInfo.sandboxEnv == 1 : false;
                if (GameEnvUtils.getGameEnv() != 0) {
                    isSandbox = true;
                }
                // Without a login (anonymous recharge) the host gets no login type, as it gets no uin.
                String loginType = this.userInfo != null ? this.userInfo.getLoginTypeString() : null;
                // The host gets a null uin for an anonymous request and the same offer id that
                // chose this branch.
                this.serviceClient.doPayMidasOrder(loginType, midasPayRequest.uin, this.serviceClient.getHostMidasOfferId(), midasPayRequest.params, isSandbox, new ValueCallback() {
                    public void onReceiveValue(Object value) {
                        parseResult((JSONObject) value);
                    }

                    public void parseResult(JSONObject obj) {
                        int result;
                        String msg = "";
                        int extraErrCode = 0;
                        if (obj != null) {
                            // A missing "result" defaults to -2, and any other code, such as 5,
                            // collapses to failure -2; a null response also becomes -2, with an
                            // empty message and error code 0.
                            int tmpResult = obj.optInt("result", -2);
                            if(tmpResult == 0) {
                                result = 0;
                            }
                            else if(tmpResult == -1) {
                                result = -1;
                            }
                            else if(tmpResult == -3) {
                                result = -3;
                            }
                            else {
                                result = -2;
                            }
                            msg = obj.optString("msg");
                            extraErrCode = obj.optInt("errorCode", 0);
                        }
                        else {
                            result = -2;
                        }

                        // Runs on whatever thread the host invokes the callback on, because the
                        // result is not reposted through the handler.
                        Game3rdPartyPayHelper.this.handlePayResult(result, msg, extraErrCode);
                    }
                });
            }
        } else {
            if (msg.what != 1) {
                return false;
            }

            GameStatEventInfo statEventInfo = GameStatEventInfo.createTriggerStatEvent(9);
            if (this.userInfo != null) {
                statEventInfo.qbopenid = this.userInfo.qbOpenId;
                statEventInfo.loginType = this.userInfo.type;
            }
            GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);

            boolean isSandbox = this.startInfo != null && this.startInfo.sandboxEnv == 1;
            if (GameEnvUtils.getGameEnv() != 0) {
                isSandbox = true;
            }

            WxPayRequest wxPayRequest = (WxPayRequest) msg.obj;
            // The WeChat response uses the same parsing rules as the Midas callback above.
            this.serviceClient.doPayWxPayOrder(wxPayRequest.orderInfo, wxPayRequest.sessionId, isSandbox, new ValueCallback() {
                public void onReceiveValue(Object value) {
                    parseResult((JSONObject) value);
                }

                public void parseResult(JSONObject obj) {
                    int result;
                    String msg = "";
                    int extraErrCode = 0;
                    if (obj != null) {
                        int tmpResult = obj.optInt("result", -2);
                        if(tmpResult == 0) {
                            result = 0;
                        }
                        else if(tmpResult == -1) {
                            result = -1;
                        }
                        else if(tmpResult == -3) {
                            result = -3;
                        }
                        else {
                            result = -2;
                        }
                        msg = obj.optString("msg");
                        extraErrCode = obj.optInt("errorCode", 0);
                    }
                    else {
                        result = -2;
                    }

                    Game3rdPartyPayHelper.this.handlePayResult(result, msg, extraErrCode);
                }
            });
        }
        return true;
    }

    /**
     * Makes at most one listener call per result and records the statistic even when listener is
     * null. A cancel logs error code 0, while -3, -2 and any unrecognised code from the dialog log
     * error 1000 with the message and extra code attached.
     */
    void handlePayResult(int ret, String msg, int extraErrCode) {
        if (ret == -1) {
            if (this.listener != null) {
                this.listener.on3rdPayCancel();
            }

            GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(9, 0);
            GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
        } else if (ret == 0) {
            if (this.listener != null) {
                this.listener.on3rdPaySuccess(0);
            }

            GameStatEventInfo statEventInfo = GameStatEventInfo.createSuccessStatEvent(9);

            GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
        } else {
            if (this.listener != null) {
                if(ret == RET_NEED_RELOGIN) {
                    this.listener.on3rdPayNeedRelogin();
                }
                else {
                    // Reached for -2 and for any code other than 0, -1 and -3 that onPayFinish
                    // passes in unchanged.
                    this.listener.on3rdPayFail(extraErrCode, msg);
                }
            }

            GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(9, 1000);
            statEventInfo.expand = msg;
            statEventInfo.extraErrCode = extraErrCode;

            GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
        }
    }
    @Override
    public void onPayFinish(int ret, String msg, int extraErrCode) {
        this.handlePayResult(ret, msg, extraErrCode);
    }

    @Override
    public void onPayPrepair() {
        if(this.listener != null) {
            this.listener.on3rdPayPrepaired();
        }
    }

    @Override
    public boolean shouldOverrideSmsBehavior(String phoneNumber, String message) {
        if(serviceClient != null) {
            return serviceClient.shouldOverrideSmsBehavior(phoneNumber, message);
        }
        return false;
    }
}
