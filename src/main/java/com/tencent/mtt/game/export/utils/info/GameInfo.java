package com.tencent.mtt.game.export.utils.info;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * The running game, as the player knows it from its run description.
 */
public class GameInfo {
    public String gameId;
    public String gameName;
    public String gameIconUrl;
    public Bitmap gameIconBitmap;
    public String gameUrl;
    public String runUrl;
    public String gameSchemeUrl;
    public String gameCommunityUrl;
    public String gameEngineName;
    /**
     * Unspecified until a run description sets it, so the system chooses the orientation.
     */
    public int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public String gameRunJsonStr;
    public JSONObject gameRunJson;
    /** Running time in ms, set on exit. */
    public long gameRunningTime;

    public GameInfo() {
    }
}
