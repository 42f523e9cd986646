/*
 * Answers a running game's account and pay calls on behalf of the host. onGameStart should come
 * first: its start info supplies the default game id when a call passes an empty app id, and it is
 * handed to the login and pay controllers. Login state lives in two places: GameAccountManager
 * holds the user's auth info, and this object's per-game maps hold the last login request and the
 * last successful result. Most calls need both. Each login, refresh or pay call builds a fresh
 * controller and answers through the given ValueCallback.
 */
package com.tencent.mtt.game.internal.gameservice;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.data.GameFriend;
import com.tencent.mtt.game.base.data.GameFriendsRequest;
import com.tencent.mtt.game.base.data.GameFriendsResponse;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.IGamePlayerDefaultService;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.utils.info.GameResultCode;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameservice.account.GameAccountManager;
import com.tencent.mtt.game.internal.gameservice.account.GameLoginController;
import com.tencent.mtt.game.internal.gameservice.account.GameLoginGameCenterController;
import com.tencent.mtt.game.internal.gameservice.account.IGameLoginController;
import com.tencent.mtt.game.internal.gameservice.pay.GamePayController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The service a running game gets: it keeps the running game's start info, hands the host's
 * client out, and answers the game's account and pay calls with the login and pay controllers.
 */
public class GamePlayerDefaultService implements IGamePlayerDefaultService {

    /**
     * Login types offered by getAvailableLoginType; each is kept only if the host client has an
     * app id for it.
     */
    private static final String[] LOGIN_TYPES = {"qq", "wx"};

    private Context mContext;
    private IGamePlayerDefaultServiceClient mClient;
    private GameStartInfo mStartInfo;
    /** The last login request and result per game id, for refresh_token, friends and user info. */
    private final HashMap<String, IGameLoginController.LoginRequestData> mLoginRequests =
            new HashMap<String, IGameLoginController.LoginRequestData>();
    /**
     * Only successful results are kept. Both maps are read and written under this object's lock,
     * because they are touched both from the game's calls and from request callbacks.
     */
    private final HashMap<String, LoginResult> mLoginResults = new HashMap<String, LoginResult>();

    public GamePlayerDefaultService(Context context, IGamePlayerDefaultServiceClient client) {
        mContext = context;
        mClient = client;
    }

    @Override
    public void onGameStart(GameStartInfo startInfo) {
        mStartInfo = startInfo;
    }

    @Override
    public GameStartInfo getRunningGameInfo() {
        return mStartInfo;
    }

    @Override
    public IGamePlayerDefaultServiceClient getClientInHost() {
        return mClient;
    }

    @Override
    public GameUserInfo getGameAuthInfo(String gameId) {
        return GameAccountManager.getInstance().getGameAuthInfo(gameId);
    }

    private String gameIdOf(String appId) {
        // Example: an empty appId while game g1 is running gives g1; before onGameStart, the empty
        // or null appId is returned as is.
        if (TextUtils.isEmpty(appId) && mStartInfo != null) {
            return mStartInfo.gameId;
        }
        return appId;
    }

    private static LoginResult toLoginResult(IGameLoginController.LoginResultData data) {
        // A field-by-field copy, in which qbopenid becomes userId and qbOpenKey becomes userKey.
        LoginResult result = new LoginResult(data.result, data.msg);
        result.userId = data.qbopenid;
        result.userKey = data.qbOpenKey;
        result.nickName = data.nickName;
        result.avatarUrl = data.avatarUrl;
        result.expireIn = data.expireIn;
        result.refreshToken = data.refreshToken;
        result.appId = data.appId;
        result.rspSig = data.rspSig;
        return result;
    }

    private synchronized void keepLoginResult(String gameId, LoginResult result) {
        // A failed retry therefore never erases an earlier good result.
        if (result.result == GameResultCode.RET_SUCCESS) {
            mLoginResults.put(gameId, result);
        }
    }

    private synchronized LoginResult loginResultOf(String gameId) {
        return mLoginResults.get(gameId);
    }

    @Override
    public void login(String appId, String loginType, String appSig, String appSigData, String runUrl,
            final ValueCallback<LoginResult> callback) {
        final String gameId = gameIdOf(appId);
        IGameLoginController.LoginRequestData requestData = new IGameLoginController.LoginRequestData();
        requestData.appid = gameId;
        requestData.loginType = loginType;
        requestData.appsig = appSig;
        requestData.appsigData = appSigData;
        requestData.game_run_url = runUrl;
        requestData.mStartInfo = mStartInfo;
        // The request is stored before the login starts, so refreshToken can reuse it even when
        // this login fails.
        synchronized (this) {
            mLoginRequests.put(gameId, requestData);
        }

        GameLoginController controller = new GameLoginController(mContext);
        controller.setServiceClient(mClient);
        controller.setLoginRequestData(requestData);
        controller.setOnLoginResultListener(new GameLoginController.OnLoginResultListener() {
            @Override
            public void onLoginResult(IGameLoginController.LoginResultData data) {
                LoginResult result = toLoginResult(data);
                // The result is stored before the callback, so a game that reacts by asking for
                // user info or friends already finds it.
                keepLoginResult(gameId, result);
                callback.onReceiveValue(result);
            }
        });
        controller.login();
    }

    @Override
    public void logout(String appId, ValueCallback<Jsonifyable> callback) {
        String gameId = gameIdOf(appId);
        // Clears the account manager's entry and the kept result but not the stored request; the
        // logout always reports success.
        GameAccountManager.getInstance().removeLoginInfo(gameId);
        synchronized (this) {
            mLoginResults.remove(gameId);
        }
        // The current-game login flag drops only when the logged-out id is the running game's.
        if (mStartInfo != null && TextUtils.equals(gameId, mStartInfo.gameId)) {
            GameAccountManager.getInstance().setCurrentGameLogined(false);
        }
        callback.onReceiveValue(new CommonResult(GameResultCode.RET_SUCCESS, "", null));
    }

    @Override
    public void refreshToken(String appId, final ValueCallback<Jsonifyable> callback) {
        final String gameId = gameIdOf(appId);
        final GameUserInfo userInfo = GameAccountManager.getInstance().getGameAuthInfo(gameId);
        if (userInfo == null) {
            // Without auth info there is nothing to refresh, so the game is told to log in again.
            callback.onReceiveValue(new LoginResult(GameResultCode.RET_NEED_RELOGIN, "not logged in"));
            return;
        }
        IGameLoginController.LoginRequestData requestData;
        synchronized (this) {
            requestData = mLoginRequests.get(gameId);
        }
        // When this service saw no login for the game, a minimal request is rebuilt from the auth
        // info's login type and the current start info.
        if (requestData == null) {
            requestData = new IGameLoginController.LoginRequestData();
            requestData.appid = gameId;
            requestData.loginType = userInfo.getLoginTypeString();
            requestData.mStartInfo = mStartInfo;
        }
        GameLoginGameCenterController controller = new GameLoginGameCenterController(mContext, userInfo, requestData);
        controller.setGamePlayerDefaultServiceClient(mClient);
        controller.setOnLoginFinishListener(new GameLoginGameCenterController.OnLoginFinishListener() {
            @Override
            public void onLoginFinish(IGameLoginController.LoginResultData data) {
                LoginResult result = toLoginResult(data);
                if (result.result == GameResultCode.RET_SUCCESS) {
                    // On success the refreshed open id is written into the same auth info object
                    // and saved back through the account manager.
                    userInfo.qbOpenId = data.qbopenid;
                    GameAccountManager.getInstance().setLoginInfo(gameId, userInfo);
                }
                keepLoginResult(gameId, result);
                callback.onReceiveValue(result);
            }
        });
        controller.login();
    }

    @Override
    public void getGameFriends(String appId, final ValueCallback<Jsonifyable> callback) {
        String gameId = gameIdOf(appId);
        GameUserInfo userInfo = GameAccountManager.getInstance().getGameAuthInfo(gameId);
        LoginResult login = loginResultOf(gameId);
        // Friends need the open id from the auth info and the key from a kept login result; if
        // either is missing, the game is told to log in again.
        if (userInfo == null || login == null) {
            callback.onReceiveValue(new CommonResult(GameResultCode.RET_NEED_RELOGIN, "not logged in", null));
            return;
        }
        GameFriendsRequest request = new GameFriendsRequest();
        request.gameId = gameId;
        request.qbOpenId = userInfo.qbOpenId;
        request.qbOpenKey = login.userKey;
        GameWupRequestProxy.getGameFriends(request, new IGameRequestCallback<GameFriendsRequest, GameFriendsResponse>() {
            @Override
            public void onServiceNotAvailable(GameFriendsRequest req) {
                callback.onReceiveValue(new CommonResult(GameResultCode.RET_FAILED, "serv not available", null));
            }

            @Override
            public void onRequestFailed(GameFriendsRequest req, int errCode, String errMsg) {
                // Each failure kind reports RET_FAILED with its own message, carrying the error
                // code where one exists.
                callback.onReceiveValue(new CommonResult(GameResultCode.RET_FAILED, "request failed:" + errCode, null));
            }

            @Override
            public void onResponseFailed(GameFriendsRequest req, int errCode, String errMsg) {
                callback.onReceiveValue(new CommonResult(GameResultCode.RET_FAILED, "resp not succ:" + errCode, null));
            }

            @Override
            public void onReceivedResult(GameFriendsRequest req, GameFriendsResponse rsp) {
                JSONArray friends = new JSONArray();
                JSONObject data = new JSONObject();
                try {
                    // A null response or friend list still succeeds with an empty array; the
                    // payload looks like
                    // {"friends":[{"qbopenid":..,"nickName":..,"avatarUrl":..}]}.
                    if (rsp != null && rsp.friends != null) {
                        for (GameFriend friend : rsp.friends) {
                            JSONObject item = new JSONObject();
                            item.put("qbopenid", friend.qbOpenId);
                            item.put("nickName", friend.nickName);
                            item.put("avatarUrl", friend.avatarUrl);
                            friends.put(item);
                        }
                    }
                    data.put("friends", friends);
                } catch (JSONException e) {
                }
                callback.onReceiveValue(new CommonResult(GameResultCode.RET_SUCCESS, "", data));
            }
        });
    }

    @Override
    public void getUserInfo(String appId, ValueCallback<Jsonifyable> callback) {
        String gameId = gameIdOf(appId);
        GameUserInfo userInfo = GameAccountManager.getInstance().getGameAuthInfo(gameId);
        if (userInfo == null) {
            // Unlike the friends and refresh paths, a missing login here reports RET_FAILED.
            callback.onReceiveValue(new LoginResult(GameResultCode.RET_FAILED, "not logged in"));
            return;
        }
        LoginResult result = new LoginResult(GameResultCode.RET_SUCCESS, "");
        LoginResult login = loginResultOf(gameId);
        // Token fields come only from a kept login result, while the identity fields below always
        // come from the auth info. Without a kept result, the key and token stay at LoginResult's
        // defaults.
        if (login != null) {
            result.userKey = login.userKey;
            result.expireIn = login.expireIn;
            result.refreshToken = login.refreshToken;
            result.rspSig = login.rspSig;
        }
        result.userId = userInfo.qbOpenId;
        result.nickName = userInfo.nickName;
        result.avatarUrl = userInfo.avatarUrl;
        result.appId = gameId;
        callback.onReceiveValue(result);
    }

    @Override
    public void getAvailableLoginType(String appId, ValueCallback<Jsonifyable> callback) {
        JSONArray types = new JSONArray();
        for (String type : LOGIN_TYPES) {
            // Example: a client that reports an app id only for wx yields {"loginTypes":["wx"]}; a
            // null client yields an empty list.
            if (mClient != null && !TextUtils.isEmpty(mClient.getHostAppId(type))) {
                types.put(type);
            }
        }
        JSONObject data = new JSONObject();
        try {
            data.put("loginTypes", types);
        } catch (JSONException e) {
        }
        callback.onReceiveValue(new CommonResult(GameResultCode.RET_SUCCESS, "", data));
    }

    @Override
    public void pay(String appId, String appSig, String qbOpenid, String qbOpenKey, String payItem,
            String payInfo, int payType, long requestTime, String customMeta,
            ValueCallback<PayResult> callback, String startParams) {
        String gameId = gameIdOf(appId);
        // When the game passes no open id, the kept login's id and key are used, but only if the
        // account manager still has auth info; otherwise the empty values go through unchanged.
        if (TextUtils.isEmpty(qbOpenid)) {
            LoginResult login = loginResultOf(gameId);
            if (login != null && GameAccountManager.getInstance().getGameAuthInfo(gameId) != null) {
                qbOpenid = login.userId;
                qbOpenKey = login.userKey;
            }
        }
        // The context is cast to Activity here, so pay needs a service built with an Activity
        // context.
        GamePayController payController = new GamePayController((Activity) mContext, mClient, mStartInfo);
        payController.pay(gameId, appSig, qbOpenid, qbOpenKey, payItem, payInfo, payType, requestTime,
                customMeta, callback, startParams);
    }
}
