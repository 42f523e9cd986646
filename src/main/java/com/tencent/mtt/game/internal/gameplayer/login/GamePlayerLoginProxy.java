/*
 * Each method reads appid and the call's other fields from the engine's JSON and forwards them to
 * the player service, handing on the caller's callback unchanged.
 */
package com.tencent.mtt.game.internal.gameplayer.login;

import android.webkit.ValueCallback;

import com.tencent.mtt.game.export.IGamePlayerService;

import org.json.JSONObject;

/**
 * Turns the game's account calls (JSON params from the engine) into calls on the player's
 * service. "appid" names the game (empty: the running game).
 */
public class GamePlayerLoginProxy {

    private IGamePlayerService mService;

    public GamePlayerLoginProxy(IGamePlayerService service) {
        mService = service;
    }

    /**
     * A missing appid yields the empty string, which the service takes to mean the running game.
     */
    private static String appId(JSONObject params) {
        return params.optString("appid", "");
    }

    public void login(JSONObject params, ValueCallback<IGamePlayerService.LoginResult> callback) {
        // When the keys are absent, loginType defaults to "qq" and appsig, appsigData and
        // game_run_url to empty strings.
        mService.login(appId(params), params.optString("loginType", "qq"), params.optString("appsig", ""),
                params.optString("appsigData", ""), params.optString("game_run_url", ""), callback);
    }

    /**
     * The remaining calls pass only the appid.
     */
    public void logout(JSONObject params, ValueCallback<IGamePlayerService.Jsonifyable> callback) {
        mService.logout(appId(params), callback);
    }

    public void refreshToken(JSONObject params, ValueCallback<IGamePlayerService.Jsonifyable> callback) {
        mService.refreshToken(appId(params), callback);
    }

    public void getGameFriends(JSONObject params, ValueCallback<IGamePlayerService.Jsonifyable> callback) {
        mService.getGameFriends(appId(params), callback);
    }

    public void getUserInfo(JSONObject params, ValueCallback<IGamePlayerService.Jsonifyable> callback) {
        mService.getUserInfo(appId(params), callback);
    }

    public void getAvailableLoginType(JSONObject params, ValueCallback<IGamePlayerService.Jsonifyable> callback) {
        mService.getAvailableLoginType(appId(params), callback);
    }
}
