package com.tencent.mtt.game.internal.gameplayer.gamepay;

import android.webkit.ValueCallback;

import com.tencent.mtt.game.export.IGamePlayerService;

import org.json.JSONObject;

/**
 * Turns the game's pay call (JSON params from the engine) into the player service's pay. The
 * params carry appid, appsig, payItem, payInfo, payType, reqTime, customMeta (optionally
 * qbopenid / qbopenkey; else the game's login gives them) and, put in by GameEngineProxy,
 * gameName and url.
 */
public class GamePlayerPayProxy {

    private IGamePlayerService mService;

    public GamePlayerPayProxy(IGamePlayerService service) {
        mService = service;
    }

    /**
     * Missing string fields become "", and a missing payType or reqTime becomes 0. The full params
     * JSON also goes along as the last argument.
     */
    public void pay(JSONObject params, ValueCallback<IGamePlayerService.PayResult> callback) {
        mService.pay(params.optString("appid", ""), params.optString("appsig", ""),
                params.optString("qbopenid", ""), params.optString("qbopenkey", ""),
                params.optString("payItem", ""), params.optString("payInfo", ""),
                params.optInt("payType"), params.optLong("reqTime"), params.optString("customMeta", ""),
                callback, params.toString());
    }
}
