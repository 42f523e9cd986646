/*
 * Keeps the floating button's saved position in the shared settings from GameEnvUtils, as two ints
 * under separate keys that are read and written together through one lazily created instance.
 */
package com.tencent.mtt.game.internal.gameplayer.disk;

import android.graphics.Point;

import com.tencent.mtt.game.base.utils.GameEnvUtils;

/**
 * 播放器的本地设置：悬浮按钮位置（x为靠边方向 0=左 1=右，y为屏幕高度的万分比）
 */
public class GameSettingManager {
    private static final String KEY_HOVER_SIDE = "hover_side";
    private static final String KEY_HOVER_Y = "hover_relative_y";

    private static GameSettingManager sInstance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized GameSettingManager getInstance() {
        if (sInstance == null) {
            sInstance = new GameSettingManager();
        }
        return sInstance;
    }

    private GameSettingManager() {
    }

    /** 未保存过时返回(-1, -1) */
    public Point getHoverPosition() {
        return new Point(GameEnvUtils.getSettings().getInt(KEY_HOVER_SIDE, -1),
                GameEnvUtils.getSettings().getInt(KEY_HOVER_Y, -1));
    }

    public void saveHoverPosition(int side, int relativeY) {
        // Both keys go into one edit, so they are stored together, and commit() writes to disk
        // before returning.
        GameEnvUtils.getSettings().edit().putInt(KEY_HOVER_SIDE, side).putInt(KEY_HOVER_Y, relativeY).commit();
    }
}
