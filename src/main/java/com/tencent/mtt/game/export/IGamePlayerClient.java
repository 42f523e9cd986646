package com.tencent.mtt.game.export;

import android.view.View;

import org.json.JSONObject;

/**
 * What the player calls on the view that shows it.
 */
public interface IGamePlayerClient {

    /**
     * Every call passes the run description of the game it concerns.
     */
    void doAttachGameView(View gameView, JSONObject runJson);

    void doDetachGameView(View gameView, JSONObject runJson);

    void doCloseGamePlayer(JSONObject runJson);

    /**
     * The delegate lets the loading screen retry or pause the engine download.
     */
    void onGamePrepareProgress(int stage, int progress, String text, GameEngineLoaderDelegate delegate, JSONObject runJson);

    boolean doOpenUrl(String url, JSONObject runJson);

    /**
     * Lets the loading screen retry or pause the engine load.
     */
    interface GameEngineLoaderDelegate {

        void retry();

        void pauseDownload();
    }
}
