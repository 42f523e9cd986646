/*
 * Stand-in for the game engine's engine interface (outside code): the members the player
 * calls on an engine that a plug-in package provides.
 */
package com.tencent.smtt.gameengine;

import android.os.Bundle;
import android.view.View;

import org.json.JSONObject;

public interface IGameEngine {
    void game_engine_set_runtime_proxy(IGameEngineRuntimeProxy proxy);

    void game_engine_init(String runJson);

    View game_engine_get_view();

    void game_engine_onPause();

    void game_engine_onStop();

    void game_engine_onResume();

    void game_engine_send_msg(JSONObject msg);

    Object game_engine_invoke_method(String method, Bundle args);
}
