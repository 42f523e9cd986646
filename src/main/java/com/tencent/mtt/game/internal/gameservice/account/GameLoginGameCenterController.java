/*
 * Performs the game-center login for an account that already has a uin, token and qbId: login
 * builds a GameLoginRequest from requestData and userInfo and sends it through GameWupRequestProxy
 * with this object as the callback. Each of the four IGameRequestCallback methods ends in
 * handleLoginResult, onLoginFinish or a token refresh, and the result goes to the
 * OnLoginFinishListener. Response error code 11 triggers one token refresh through the service
 * client and a resend; a failed refresh or a second code 11 yields RET_NEED_RELOGIN. Quality
 * statistics use event type 3, are keyed by requestData.appid, and use tokenRefreshed to pick 4 or
 * 3.
 */
package com.tencent.mtt.game.internal.gameservice.account;

import android.content.Context;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.data.GameLoginRequest;
import com.tencent.mtt.game.base.data.GameLoginResponse;
import com.tencent.mtt.game.base.data.HostAccountToken;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.GameUtils;
import com.tencent.mtt.game.export.utils.info.GameResultCode;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameservice.account.data.LoginGameCenterRequestData;
import com.tencent.mtt.game.internal.gameservice.account.data.LoginGameCenterResultData;

import org.json.JSONObject;

public class GameLoginGameCenterController
    implements IGameRequestCallback<GameLoginRequest, GameLoginResponse> {

    public static final String TAG = "GameLoginGameCenterController";
    /**
     * When the caller passes an account, this is the caller's object, so the token refresh below
     * updates the caller's userInfo as well.
     */
    GameUserInfo userInfo = new GameUserInfo();
    private Context context;
    private OnLoginFinishListener loginFinishListener;
    private IGameLoginController.LoginRequestData requestData = new IGameLoginController.LoginRequestData();
    private IGamePlayerDefaultServiceClient serviceClient;
    /**
     * Set only after a successful refresh; a second code 11 then ends the login instead of
     * refreshing again.
     */
    boolean tokenRefreshed;
    /**
     * Elapsed times in the statistics are measured from this value, which login sets.
     */
    private long loginStartTime;

    public GameLoginGameCenterController(Context context, GameUserInfo userInfo, IGameLoginController.LoginRequestData
        loginRequestData) {
        this.context = context;
        // Null arguments leave the default empty objects in place.
        if (null != userInfo) this.userInfo = userInfo;
        if (null != loginRequestData) this.requestData = loginRequestData;
    }

    public void setGamePlayerDefaultServiceClient(IGamePlayerDefaultServiceClient serviceClient) {
        this.serviceClient = serviceClient;
    }

    public void login() {
        // Only login records the trigger statistic and start time; the retry after a token refresh
        // calls sendLoginRequest directly, so both stay unchanged.
        sendLoginRequest();
        GameStatEventInfo gameStatEventInfo = GameStatEventInfo.createTriggerStatEvent(3);
        gameStatEventInfo.loginType = userInfo.isWXAccount()? 1 : 0;
        GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo, requestData.appid);
        loginStartTime = System.currentTimeMillis();
    }

    void sendLoginRequest() {

        // LoginGameCenterRequestData receives appid, run URL, qbId, uin, appsigData and appsig in
        // that order, and buildLoginRequest reads its fields back into the wire request.
        LoginGameCenterRequestData loginData = new LoginGameCenterRequestData(this.requestData
            .appid,
            this.requestData.game_run_url, this.userInfo.qbId,
            userInfo.tencentUin, this.requestData.appsigData, this.requestData.appsig);
        GameLoginRequest request = buildLoginRequest(loginData);
        // The sandbox flag comes from the start info, and the same value selects the proxy's debug
        // mode and shows a toast.
        boolean debugMode = GameUtils.isSandbox(this.requestData.mStartInfo);
        GameWupRequestProxy.loginGameCenter(request, debugMode, this);
        if (debugMode) GameUtils.postToast(context, "沙箱环境");
    }

    /**
     * A non-null result gives RET_SUCCESS combining server fields (open id, key, expiry, refresh
     * token, signature) with the local nickname, avatar, qbId and appid; null gives a generic
     * RET_FAILED. The listener is called before the statistic is recorded.
     */
    private void handleLoginResult(LoginGameCenterResultData resultData) {
        if (null != resultData) {
            IGameLoginController.LoginResultData loginResultData = new IGameLoginController.LoginResultData(GameResultCode.RET_SUCCESS, "",
                resultData.sQBOpenid, userInfo.nickName, userInfo.avatarUrl, resultData
                .sQBOpenKey,
                resultData.iExpireIn, resultData.sRefreshToken, userInfo.qbId, requestData
                .appid, resultData.sRspSig);
            onLoginFinish(loginResultData);
            GameStatEventInfo gameStatEventInfo = GameStatEventInfo.createSuccessStatEvent(3, tokenRefreshed? 4 : 3, System.currentTimeMillis() - loginStartTime);
            gameStatEventInfo.loginType = userInfo.isWXAccount()? 1 : 0;
            GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo, requestData.appid);
        } else {
            onLoginFinish(new IGameLoginController.LoginResultData(GameResultCode.RET_FAILED, "Login GameCenter Failed"));
            GameStatEventInfo gameStatEventInfo = GameStatEventInfo.createErrorStatEvent(3, 401, tokenRefreshed? 4 : 3, System.currentTimeMillis() - loginStartTime);
            gameStatEventInfo.loginType = userInfo.isWXAccount()? 1 : 0;
            GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo, requestData.appid);
        }
    }

    private void checkAndRefreshToken() {
        // A phase 1 statistic marks the start of the refresh; phase 2 below records its outcome
        // and the server's errorCode.
        GameStatEventInfo gameStatEventInfo = new GameStatEventInfo();
        gameStatEventInfo.eventType = 3;
        gameStatEventInfo.eventResult = 4;
        gameStatEventInfo.phase = 1;
        gameStatEventInfo.loginType = userInfo.isWXAccount()? 1 : 0;
        GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo, requestData.appid);
        serviceClient.refreshToken(userInfo.getLoginTypeString(),
            userInfo.tencentUin, new ValueCallback<JSONObject>() {
                @Override
                public void onReceiveValue(JSONObject value) {
                    onTokenRefreshResponse(value);
                }

                void onTokenRefreshResponse(JSONObject response) {
                    // A missing "result" reads as -2, so only an explicit 0 counts as success.
                    if (response.optInt("result", -2) == 0) {
                        userInfo.tencentToken = response.optString("token");
                        tokenRefreshed = true;
                        // The resend reuses the same request data with the new token now on
                        // userInfo.
                        sendLoginRequest();
                    } else {
                        // A failed refresh asks the caller to log in again rather than reporting a
                        // plain failure.
                        onLoginFinish(new IGameLoginController.LoginResultData(GameResultCode.RET_NEED_RELOGIN,
                            "Token Check And Refresh Failed, Need Relogin"));
                        GameStatEventInfo gameStatEventInfo = GameStatEventInfo.createErrorStatEvent(3, 407, tokenRefreshed? 4 : 3, System.currentTimeMillis() - loginStartTime);
                        gameStatEventInfo.loginType = userInfo.isWXAccount()? 1 : 0;
                        GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo, requestData.appid);
                    }
                    // The phase 2 statistic is recorded on both branches, after the success or
                    // failure handling.
                    GameStatEventInfo gameStatEventInfo = new GameStatEventInfo();
                    gameStatEventInfo.eventType = 3;
                    gameStatEventInfo.eventResult = 4;
                    gameStatEventInfo.phase = 2;
                    gameStatEventInfo.extraErrCode = response.optInt("errorCode");
                    gameStatEventInfo.loginType = userInfo.isWXAccount()? 1 : 0;
                    GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo, requestData.appid);
                }
            });
    }

    public void onLoginFinish(IGameLoginController.LoginResultData resultData) {
        // Without a listener, the result is dropped.
        if (loginFinishListener != null) loginFinishListener.onLoginFinish(resultData);
    }

    public void setOnLoginFinishListener(OnLoginFinishListener onLoginFinishListener) {
        this.loginFinishListener = onLoginFinishListener;
    }

    private GameLoginRequest buildLoginRequest(LoginGameCenterRequestData
        loginGameCenterRequestData) {
        GameLoginRequest request = new GameLoginRequest();
        request.gameId = loginGameCenterRequestData.sAppid;
        request.runUrl = loginGameCenterRequestData.sURL;
        request.appData = loginGameCenterRequestData.sAppData;
        request.qbid = loginGameCenterRequestData.sQBID;
        request.uin = loginGameCenterRequestData.sID;
        request.privilege = loginGameCenterRequestData.vPrivilege;
        request.signature = loginGameCenterRequestData.sSignature;
        // The channel falls back to "" when there is no start info.
        if (null != this.requestData && null != this.requestData.mStartInfo) {
            request.channel = this.requestData.mStartInfo.ch;
        } else request.channel = "";

        request.token = new HostAccountToken();
        request.token.type = userInfo.getMainTokenType();
        request.token.token = userInfo.tencentToken;
        // The host app id is looked up by userInfo's login type string and is "" when no service
        // client was set.
        request.token.appId = serviceClient != null ?
            serviceClient.getHostAppId(userInfo.getLoginTypeString()) : "";
        return request;
    }

    @Override
    public void onServiceNotAvailable(GameLoginRequest gameLoginRequest) {
        // A missing service ends as the generic RET_FAILED from handleLoginResult.
        handleLoginResult(null);
    }

    @Override
    public void onRequestFailed(GameLoginRequest request, int errCode, String errMsg) {
        // A transport failure also ends as the generic RET_FAILED from handleLoginResult.
        handleLoginResult(null);
    }

    @Override
    public void onResponseFailed(GameLoginRequest request, int errCode, String errMsg) {
        // 11: token check failed, refresh the token once before asking for a relogin
        if (errCode == 11) {
            if (!tokenRefreshed) checkAndRefreshToken();
            else {
                // A code 11 after a token refresh has already succeeded gives RET_NEED_RELOGIN,
                // which GameLoginController may turn into one restarted host login.
                onLoginFinish(new IGameLoginController.LoginResultData(GameResultCode.RET_NEED_RELOGIN,
                    "Token Check And Refreshed, But Still Check Failed, Need Relogin"));
                GameStatEventInfo gameStatEventInfo = GameStatEventInfo.createErrorStatEvent(3, 405, errCode, errMsg, tokenRefreshed? 4 : 3, System.currentTimeMillis() - loginStartTime);
                gameStatEventInfo.loginType = userInfo.isWXAccount()? 1 : 0;
                GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo, requestData.appid);
            }
        }
        else {
            // Any other error code fails with the server's errMsg as the message.
            onLoginFinish(new IGameLoginController.LoginResultData(GameResultCode.RET_FAILED, errMsg));
            GameStatEventInfo gameStatEventInfo = GameStatEventInfo.createErrorStatEvent(3, 405, errCode, errMsg, tokenRefreshed? 4 : 3, System.currentTimeMillis() - loginStartTime);
            gameStatEventInfo.loginType = userInfo.isWXAccount()? 1 : 0;
            GamePlayerStatistics.getInstance().statGameQuality(gameStatEventInfo, requestData.appid);

        }
    }

    @Override
    public void onReceivedResult(GameLoginRequest request, GameLoginResponse response) {
        // The wrapped result is never null here, so every received response takes the success
        // branch of handleLoginResult.
        LoginGameCenterResultData resultData = new LoginGameCenterResultData
            (response);
        handleLoginResult(resultData);

    }

    public interface OnLoginFinishListener {
        void onLoginFinish(IGameLoginController.LoginResultData loginResultData);
    }

}
