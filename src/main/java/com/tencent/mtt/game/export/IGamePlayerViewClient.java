package com.tencent.mtt.game.export;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * The host's side of the player view: closing, rebooting, shortcuts and opening pages.
 */
public interface IGamePlayerViewClient {

    void doRebootGameActivity(JSONObject runJson, boolean flag);

    void doCloseGamePlayer(JSONObject runJson, boolean gameViewShown);

    /**
     * gameId and gameName describe the shortcut's game, and icon is its picture.
     */
    void doCreateGameShortcut(String gameId, Bitmap icon, String gameName);

    boolean doOpenUrl(String url);
}
