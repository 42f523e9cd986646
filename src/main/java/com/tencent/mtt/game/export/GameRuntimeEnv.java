package com.tencent.mtt.game.export;

import android.content.Context;

import com.tencent.mtt.game.base.utils.GameEnvUtils;

/**
 * Records the application context for the player's utilities and carries the environment mode
 * the host chooses: 0 by default, 1 turns on the minimize button.
 */
public class GameRuntimeEnv {

    private int mEnvMode;

    public GameRuntimeEnv(Context context) {
        // Environment mode 0.
        this(context, 0);
    }

    public GameRuntimeEnv(Context context, int envMode) {
        // The application context is recorded, not the one passed in, so an Activity argument is
        // never the one stored.
        GameEnvUtils.setApplicationContext(context.getApplicationContext());
        mEnvMode = envMode;
    }

    public int getEnvMode() {
        return mEnvMode;
    }
}
