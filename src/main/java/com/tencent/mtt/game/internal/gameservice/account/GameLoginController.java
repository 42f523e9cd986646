/*
 * Drives a player login in stages: doLogin records a trigger statistic, then handleAccountInfo
 * either runs a fresh host login through the service client or reuses an account loaded from
 * cache. Once userInfo holds a uin and token, requestQbId fetches a missing qbId over a WUP
 * request. loginToGameCenter then hands the same userInfo and requestData objects to a
 * GameLoginGameCenterController for the final step. Failures go through onLoginFail and
 * dispatchLoginResult to the OnLoginResultListener, and doSaveLoginData stores a successful result
 * in GameAccountManager. The tokenRefreshed and forceRelogin flags survive re-entrant doLogin
 * calls, so a token refresh or restarted login happens at most once per controller.
 */
package com.tencent.mtt.game.internal.gameservice.account;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.data.GetQbIdRequest;
import com.tencent.mtt.game.base.data.GetQbIdResponse;
import com.tencent.mtt.game.base.data.HostAccountToken;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.GameUtils;
import com.tencent.mtt.game.export.utils.info.GameResultCode;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;

import org.json.JSONObject;

/**
 * 登录总控制器。
 */
public class GameLoginController extends LoginController {


    /**
     * Only ever set to true here, and checked by both the 401/402 handler in requestQbId and the
     * NEED_RELOGIN handler in loginToGameCenter, so one instance allows a single retry across both
     * paths.
     */
    boolean tokenRefreshed;
    /**
     * When true, handleAccountInfo ignores any cached account and goes to serviceClient.doLogin;
     * it is set just before a re-entrant doLogin.
     */
    boolean forceRelogin;
    /**
     * Must be set before doLogin, since handleAccountInfo and requestQbId dereference it without a
     * null check.
     */
    private IGamePlayerDefaultServiceClient serviceClient;
    /**
     * Must be set before any result is produced; dispatchLoginResult and notifyLoginResult call it
     * without a null check.
     */
    private OnLoginResultListener loginResultListener;
    /**
     * loginType must be non-null, because every statistic compares it with "wx" by calling equals
     * on it.
     */
    private IGameLoginController.LoginRequestData requestData = new IGameLoginController.LoginRequestData();
    /**
     * Built up across the stages: filled from the host login JSON or replaced by a cached account,
     * then given qbId, a refreshed token and finally qbOpenId.
     */
    GameUserInfo userInfo = new GameUserInfo();
    /**
     * Stays -1 until doLogin runs; every elapsed-time statistic is now minus this value.
     */
    private long loginStartTime = -1;

    public GameLoginController(Context context) {
        super(context);
    }

    public void setLoginRequestData(IGameLoginController.LoginRequestData requestData) {
        this.requestData = requestData;
    }

    public void setAccountInfo(GameUserInfo account) {
        // A null account is ignored and the current userInfo is kept.
        if (null != account) this.userInfo = account;
    }

    public void setServiceClient(IGamePlayerDefaultServiceClient serviceClient) {
        this.serviceClient = serviceClient;
    }

    public void setOnLoginResultListener(OnLoginResultListener listener) {
        this.loginResultListener = listener;
    }

    @Override
    protected void doLogin() {
        GameStatEventInfo gameStatEventInfo = GameStatEventInfo.createTriggerStatEvent(2);
        // The same mapping is used for every statistic here: 1 when loginType is "wx", 0
        // otherwise.
        gameStatEventInfo.loginType = requestData.loginType.equals("wx") ? 1 : 0;
        GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo);
        // A re-entrant doLogin after a forced relogin resets this, so later durations count from
        // the restart.
        loginStartTime = System.currentTimeMillis();
        // A one-element array lets the anonymous callback below store the loaded account in a
        // local the method can read.
        final GameUserInfo[] authInfoHolder = {null};

        GameUserInfo gameAuthInfo = GameAccountManager.getInstance().getGameAuthInfo(requestData.appid);
        if (null != gameAuthInfo && gameAuthInfo.valid == 1) {
            // A valid game authorization exists: skip the cached account and log in again
            requestData.ignoreExistAuth = true;
            // authInfoHolder[0] is still null here, and ignoreExistAuth alone already routes
            // handleAccountInfo to a fresh host login; the flag stays set on requestData
            // afterwards.
            handleAccountInfo(authInfoHolder[0]);
        }
        else {
            // The cached account arrives asynchronously and may be null, which handleAccountInfo
            // treats as "no account" and answers with a fresh login.
            GameLoginUtils.getCachedAccountInfo(requestData.loginType, serviceClient,
                new ValueCallback<GameUserInfo>() {

                    public void onAccountInfoLoaded(GameUserInfo accountInfo) {
                        authInfoHolder[0] = accountInfo;
                        // A cached account without a qbId gets the one GameAccountManager cached
                        // for its uin, so a hit there skips the requestQbId round trip.
                        if (authInfoHolder[0] != null && TextUtils.isEmpty(authInfoHolder[0].qbId)) {
                            authInfoHolder[0].qbId = GameAccountManager.getInstance().getCachedQBId(authInfoHolder[0].tencentUin);
                        }
                        handleAccountInfo(authInfoHolder[0]);
                    }

                    @Override
                    public void onReceiveValue(GameUserInfo value) {
                        onAccountInfoLoaded(value);
                    }
                });
        }

    }

    private void handleAccountInfo(GameUserInfo account) {

        // Any one of the three conditions forces the host login; only a non-null cached account
        // with both flags false is reused.
        if (requestData.ignoreExistAuth || null == account || forceRelogin) {
            // The loading dialog is hidden while the host login runs and shown again when its
            // response arrives.
            dissMissLoddingDialog();
            serviceClient.doLogin(requestData.loginType, new ValueCallback<JSONObject>() {
                @Override
                public void onReceiveValue(JSONObject value) {
                    onLoginResponse(value);
                }

                void onLoginResponse(JSONObject loginResult) {
                    showLoddingDialog();
                    // A response without "result" counts as RET_FAILED and falls to the final else
                    // branch.
                    int result = loginResult.optInt("result",
                        GameResultCode.RET_FAILED);
                    if (result == GameResultCode.RET_SUCCESS) {
                        // accountType wins when present and non-negative; otherwise loginType is
                        // read with default 0, so {"loginType":2} gives accountType -1 and then
                        // type 2.
                        userInfo.type = loginResult.optInt("accountType", -1);
                        if (userInfo.type < 0) {
                            userInfo.type = loginResult.optInt("loginType", 0);
                        }
                        userInfo.tencentUin = loginResult.optString("uin");
                        userInfo.tencentToken = loginResult.optString("token");
                        userInfo.avatarUrl = loginResult.optString("avatar");
                        userInfo.nickName = GameUtils.normalize(loginResult.optString("nickName"));
                        // A missing qbid becomes "", which sends the flow through requestQbId
                        // before the game-center step.
                        userInfo.qbId = loginResult.optString("qbid", "");
                        if (TextUtils.isEmpty(userInfo.qbId)) {
                            requestQbId();
                        } else {
                            long now = System.currentTimeMillis();
                            GameStatEventInfo gameStatEventInfo = GameStatEventInfo.createSuccessStatEvent(2, "uin:" + userInfo.tencentUin, 1, now - loginStartTime);
                            gameStatEventInfo.loginType = requestData.loginType.equals("wx") ? 1 : 0;
                            GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo);
                            loginToGameCenter();
                        }
                    } else if (result == GameResultCode.RET_CANCEL) {
                        // Cancellation from the host login reaches the listener as RET_FAILED with
                        // message "cancel", and the statistic takes the uin from the response
                        // rather than from userInfo.
                        onLoginFail(userInfo.tencentUin, -7643123, null);
                        dispatchLoginResult(GameResultCode.RET_FAILED, "cancel", -7643123);
                        long now = System.currentTimeMillis();
                        GameStatEventInfo gameStatEventInfo = GameStatEventInfo.createErrorStatEvent(2, 0, -7643123, "Canceled uin:" + loginResult.optString("uin"), 1, now - loginStartTime);
                        gameStatEventInfo.loginType = requestData.loginType.equals("wx") ? 1 : 0;
                        GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo);
                    } else {
                        onLoginFail(userInfo.tencentUin, -7643122, null);
                        dispatchLoginResult(GameResultCode.RET_FAILED, loginResult.optString("msg", ""), -7643122);
                        long now = System.currentTimeMillis();
                        GameStatEventInfo gameStatEventInfo = GameStatEventInfo.createErrorStatEvent(2, 300, -7643122, loginResult.optString("msg") + " uin:" + loginResult.optString("uin"), 1, now - loginStartTime);
                        gameStatEventInfo.loginType = requestData.loginType.equals("wx") ? 1 : 0;
                        GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo);
                    }
                }
            });
        }
        else {
            // The cached account replaces the userInfo object entirely, so an account passed
            // through setAccountInfo is no longer used from here on.
            this.userInfo = account;
            if (TextUtils.isEmpty(this.userInfo.qbId)) {
                requestQbId();
            } else {
                long now = System.currentTimeMillis();
                GameStatEventInfo gameStatEventInfo = GameStatEventInfo.createSuccessStatEvent(2, "uin:" + userInfo.tencentUin, 1, now - loginStartTime);
                gameStatEventInfo.loginType = requestData.loginType.equals("wx") ? 1 : 0;
                GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo);
                loginToGameCenter();
            }
        }
    }

    /**
     * Uses the current userInfo uin and token plus the host app id for requestData.loginType.
     * Three of the four callbacks end the login with a failure or success, while onResponseFailed
     * may first refresh the token and call this method again.
     */
    void requestQbId() {
        GetQbIdRequest qbIdRequest = new GetQbIdRequest();
        qbIdRequest.uin = userInfo.tencentUin;
        qbIdRequest.loginType = requestData.loginType;
        qbIdRequest.token = new HostAccountToken();
        // The host app id is looked up by requestData.loginType.
        qbIdRequest.token.appId = serviceClient.getHostAppId(requestData.loginType);
        qbIdRequest.token.token = userInfo.tencentToken;
        qbIdRequest.token.type = userInfo.getMainTokenType();
        GameWupRequestProxy.getQbId(qbIdRequest, new IGameRequestCallback<GetQbIdRequest, GetQbIdResponse>() {
            @Override
            public void onServiceNotAvailable(GetQbIdRequest outRequestObject) {
                onLoginFail(userInfo.tencentUin, -7643130, null);
                dispatchLoginResult(GameResultCode.RET_FAILED, "serv not available", -7643130);
                long now = System.currentTimeMillis();
                GameStatEventInfo gameStatEventInfo = GameStatEventInfo.createErrorStatEvent(2, 303, -7643130, "serv not available uin:" + userInfo.tencentUin, 1, now - loginStartTime);
                gameStatEventInfo.loginType = requestData.loginType.equals("wx") ? 1 : 0;
                GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo);
            }

            @Override
            public void onRequestFailed(GetQbIdRequest outRequestObject, int errCode, String errInfo) {
                onLoginFail(userInfo.tencentUin, -7643130, null);
                dispatchLoginResult(GameResultCode.RET_FAILED, "wup failed", -7643130);
                long now = System.currentTimeMillis();
                GameStatEventInfo gameStatEventInfo = GameStatEventInfo.createErrorStatEvent(2, 303, -7643130, "wup fail  uin:" + userInfo.tencentUin, 1, now - loginStartTime);
                gameStatEventInfo.loginType = requestData.loginType.equals("wx") ? 1 : 0;
                GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo);
            }

            @Override
            public void onResponseFailed(GetQbIdRequest outRequestObject, int errCode, String errInfo) {
                // 401/402: token rejected, refresh it once and retry
                if((errCode == 402 || errCode == 401) && !tokenRefreshed) {
                    // The flag is set before the asynchronous refresh, so a 401 or 402 after the
                    // retry falls to the failure branch below.
                    tokenRefreshed = true;
                    serviceClient.refreshToken(userInfo.getLoginTypeString(), userInfo.tencentUin, new ValueCallback<JSONObject>() {

                        void onTokenRefreshed(JSONObject refreshResult) {
                            if(null != refreshResult) {
                                // A missing "result" reads as -2 and is treated like any other
                                // non-zero result.
                                int result = refreshResult.optInt("result", -2);
                                if (result == 0) {
                                    userInfo.tencentToken = refreshResult.optString("token");
                                    // The retry uses the new token; tokenRefreshed is already
                                    // true, so this chain cannot refresh again.
                                    requestQbId();
                                } else {
                                    if (refreshResult.optBoolean("need_relogin", false)) {
                                        // forceRelogin makes the re-entered doLogin run the host
                                        // login even if a cached account exists.
                                        forceRelogin = true;
                                        doLogin();
                                    }
                                    else {
                                        onLoginFail(userInfo.tencentUin, -7643131, null);
                                        dispatchLoginResult(GameResultCode.RET_FAILED, "token refresh not succ:" + refreshResult.optInt("errorCode"), -7643131);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onReceiveValue(JSONObject value) {
                            onTokenRefreshed(value);
                        }
                    });
                }
                else {
                    onLoginFail(userInfo.tencentUin, -7643130, null);
                    dispatchLoginResult(GameResultCode.RET_FAILED, "wup resp not succ:" + errCode, -7643130);
                }
                // This error statistic is recorded for every response failure, including the case
                // where a refresh retry was just started.
                long now = System.currentTimeMillis();
                GameStatEventInfo gameStatEventInfo = GameStatEventInfo.createErrorStatEvent(2, 303, -7643130, "wup resp icode:" + errCode + " uin:" + userInfo.tencentUin, 1, now - loginStartTime);
                gameStatEventInfo.loginType = requestData.loginType.equals("wx") ? 1 : 0;
                GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo);
            }

            @Override
            public void onReceivedResult(GetQbIdRequest outRequestObject, GetQbIdResponse inResponseObject) {
                if (null == inResponseObject) {
                    onLoginFail(userInfo.tencentUin, -7643130, null);
                    dispatchLoginResult(GameResultCode.RET_FAILED, "wup resp is null", -7643130);
                    long now = System.currentTimeMillis();
                    GameStatEventInfo gameStatEventInfo = GameStatEventInfo.createErrorStatEvent(2, 303, -7643130, "wup resp is null uin:" + userInfo.tencentUin, 1, now - loginStartTime);
                    gameStatEventInfo.loginType = requestData.loginType.equals("wx") ? 1 : 0;
                    GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo);
                } else {
                    // Success stores the returned qbId on userInfo before the game-center step,
                    // which sends it in its request.
                    userInfo.qbId = inResponseObject.qbId;
                    long now = System.currentTimeMillis();
                    GameStatEventInfo gameStatEventInfo = GameStatEventInfo.createSuccessStatEvent(2,"uin:"+ userInfo.tencentUin, 1, now - loginStartTime);
                    gameStatEventInfo.loginType = requestData.loginType.equals("wx") ? 1 : 0;
                    GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo);
                    loginToGameCenter();
                }
            }
        });
    }

    void loginToGameCenter() {
        // A new controller is built on each call and receives the same userInfo and requestData
        // objects, so a token it refreshes is written into this controller's userInfo too.
        GameLoginGameCenterController loginController = new GameLoginGameCenterController(mContext, userInfo, requestData);
        loginController.setGamePlayerDefaultServiceClient(serviceClient);
        loginController.setOnLoginFinishListener(new GameLoginGameCenterController.OnLoginFinishListener() {
            @Override
            public void onLoginFinish(IGameLoginController.LoginResultData data) {
                // On success, onLoginSuccess hands the data to the base class, which is expected
                // to call doSaveLoginData.
                if (data.result == GameResultCode.RET_SUCCESS) {
                    // The uin is read from userInfo after the game-center step, which may have
                    // refreshed its token but does not change the uin.
                    onLoginSuccess(userInfo.tencentUin, data);
                } else {
                    // NEED_RELOGIN restarts the whole login with a forced host login only if no
                    // retry has been spent; both flags are set first so the restart cannot loop.
                    if (data.result == GameResultCode.RET_NEED_RELOGIN && !tokenRefreshed) {
                        forceRelogin = true;
                        tokenRefreshed = true;
                        doLogin();
                    }
                    else {
                        onLoginFail(userInfo.tencentUin, -7643122, null);
                        // A failed game-center login reaches the listener with the message from
                        // the game-center result.
                        dispatchLoginResult(GameResultCode.RET_FAILED, data.msg, -1);
                    }
                }
            }
        });
        loginController.login();
    }

    private void notifyLoginResult(IGameLoginController.LoginResultData resultData) {
        // Passes the full result, including open id, key and signature, unlike
        // dispatchLoginResult, which sends only a code and message.
        loginResultListener.onLoginResult(resultData);
    }

    void dispatchLoginResult(int result, String msg, int errCode) {
        // The result holds only the code and message.
        IGameLoginController.LoginResultData resultData = new IGameLoginController.LoginResultData(result, msg);
        loginResultListener.onLoginResult(resultData);
    }

    @Override
    protected void doCancelLogin() {
        // Cancellation through this path reports RET_CANCEL, whereas a cancel from the host login
        // is reported as RET_FAILED.
        dispatchLoginResult(GameResultCode.RET_CANCEL, "Canceled.", -7643123);
    }

    @Override
    protected boolean doSaveLoginData(Object o) {
        // The argument must be a LoginResultData, or the cast throws ClassCastException.
        IGameLoginController.LoginResultData data = (IGameLoginController.LoginResultData) o;
        // qbOpenId is copied first so the account stored by setLoginInfo under data.appId already
        // carries it; then come the listener, the login listeners and the logged-in flag, and the
        // method always returns true.
        userInfo.qbOpenId = data.qbopenid;
        GameAccountManager.getInstance().setLoginInfo(data.appId, userInfo);
        notifyLoginResult(data);
        GameAccountManager.getInstance().fireOnLoginListeners(userInfo.qbId, userInfo.qbOpenId, userInfo.nickName);
        GameAccountManager.getInstance().setCurrentGameLogined(true);
        return true;
    }

    public interface OnLoginResultListener {
        void onLoginResult(IGameLoginController.LoginResultData data);
    }
}
