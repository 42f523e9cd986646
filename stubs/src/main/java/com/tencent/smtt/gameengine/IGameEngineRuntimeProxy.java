/*
 * Stand-in for the game engine's runtime-proxy interface (outside code): the calls an engine
 * makes back into the player (values, messages, login, pay, share, ...).
 */
package com.tencent.smtt.gameengine;

import android.os.Bundle;
import android.webkit.ValueCallback;

import org.json.JSONObject;

public interface IGameEngineRuntimeProxy {
    Object x5GamePlayer_get_value(String key);

    boolean x5GamePlayer_set_value(String key, Object value);

    void x5GamePlayer_stop_game_engine();

    Object x5GamePlayer_invoke_Method(String method, Bundle args);

    void x5GamePlayer_send_msg(JSONObject jsonObj);

    void x5GamePlayer_login(JSONObject params, ValueCallback<JSONObject> callback);

    void x5GamePlayer_logout(JSONObject params, ValueCallback<JSONObject> callback);

    void x5GamePlayer_refresh_token(JSONObject params, ValueCallback<JSONObject> callback);

    void x5GamePlayer_get_game_friends(JSONObject params, ValueCallback<JSONObject> callback);

    void x5GamePlayer_pay(JSONObject params, ValueCallback<JSONObject> callback);

    void x5GamePlayer_share(JSONObject params, ValueCallback<JSONObject> callback);

    void x5GamePlayer_send_to_desktop(JSONObject params, ValueCallback<JSONObject> callback);

    void x5GamePlayer_open_topicCircle(JSONObject params, ValueCallback<JSONObject> callback);

    void x5GamePlayer_getUserInfo(JSONObject params, ValueCallback<JSONObject> callback);

    void x5GamePlayer_getAvailableLoginType(JSONObject params, ValueCallback<JSONObject> callback);
}
