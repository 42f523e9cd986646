/*
 * Stand-in for a game engine (outside code) that a plug-in package names as its engine
 * class. It keeps the run JSON it is started with, shows a plain view, and after init (and on
 * the "reload_game" message) sends the load messages ge_load_game_start, ge_loading_progress and
 * ge_load_game_end to the runtime proxy on the main looper. Pause / resume / stop and the
 * invoked methods are kept in public fields; getRuntimeProxy() lets a host or test make the
 * calls a game makes (login, pay, share, ...).
 */
package com.tencent.smtt.gameengine;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.tencent.mtt.game.base.utils.GameEnvUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubGameEngine implements IGameEngine {
    public String runJson;
    public boolean paused;
    public boolean stopped;
    public final List<JSONObject> receivedMsgs = new CopyOnWriteArrayList<JSONObject>();
    public final List<String> invokedMethods = new CopyOnWriteArrayList<String>();
    public Bundle lastInvokeArgs;

    private IGameEngineRuntimeProxy mProxy;
    private View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public StubGameEngine() {
    }

    public IGameEngineRuntimeProxy getRuntimeProxy() {
        return mProxy;
    }

    @Override
    public void game_engine_set_runtime_proxy(IGameEngineRuntimeProxy proxy) {
        mProxy = proxy;
    }

    @Override
    public void game_engine_init(String runJson) {
        this.runJson = runJson;
        loadGame();
    }

    @Override
    public View game_engine_get_view() {
        if (mView == null) {
            TextView view = new TextView(GameEnvUtils.getApplicationContext());
            view.setBackgroundColor(Color.rgb(0x20, 0x40, 0x60));
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            try {
                view.setText(new JSONObject(runJson).optString("gameName"));
            } catch (Exception e) {
            }
            mView = view;
        }
        return mView;
    }

    @Override
    public void game_engine_onPause() {
        paused = true;
    }

    @Override
    public void game_engine_onStop() {
        stopped = true;
    }

    @Override
    public void game_engine_onResume() {
        paused = false;
    }

    @Override
    public void game_engine_send_msg(JSONObject msg) {
        receivedMsgs.add(msg);
        if ("reload_game".equals(msg.optString("type"))) {
            loadGame();
        }
    }

    @Override
    public Object game_engine_invoke_method(String method, Bundle args) {
        invokedMethods.add(method);
        lastInvokeArgs = args;
        return null;
    }

    /**
     * 在主线程上依次发出加载开始、进度和加载完成的消息
     */
    private void loadGame() {
        send(message("ge_load_game_start", null));
        send(message("ge_loading_progress", "50"));
        send(message("ge_loading_progress", "100"));
        send(message("ge_load_game_end", null));
    }

    private static JSONObject message(String type, String progress) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("type", type);
            if (progress != null) {
                msg.put("progress", progress);
            }
        } catch (JSONException e) {
        }
        return msg;
    }

    private void send(final JSONObject msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProxy != null) {
                    mProxy.x5GamePlayer_send_msg(msg);
                }
            }
        });
    }
}
