/*
 * Tracks the player's screen mode and the orientation the game asked for, and locks the hosting
 * Activity to that orientation only while in full-screen mode. Mode changes and rotate requests
 * both go through applyRotate(), and resumeRotate() calls it again when the reported orientation
 * differs from the request. The Activity is found by unwrapping the player view's context.
 */
package com.tencent.mtt.game.internal.gameplayer.screen;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;

import com.tencent.mtt.game.export.GameRuntimeEnv;
import com.tencent.mtt.game.export.IGamePlayerScreenChangeListener;

/**
 * 屏幕模式（0 关闭，1 最小化，2 全屏游戏）和游戏要求的屏幕方向
 */
public class GamePlayerScreenController {
    public static final int SCREEN_MODE_FULLSCREEN = 2;

    public static final int ROTATE_NONE = 0;
    public static final int ROTATE_LANDSCAPE = 2;
    public static final int ROTATE_PORTRAIT = 3;

    /**
     * Public and starting in full-screen mode; writing it directly skips both the listener and
     * applyRotate().
     */
    public int mScreenMode = SCREEN_MODE_FULLSCREEN;

    private View mPlayerView;
    private IGamePlayerScreenChangeListener mListener;
    /**
     * Stays 0 until the game asks; while it is 0 the Activity's orientation is never touched.
     */
    private int mRotateRequest = ROTATE_NONE;

    public GamePlayerScreenController(View playerView, GameRuntimeEnv runtimeEnv,
            IGamePlayerScreenChangeListener listener) {
        mPlayerView = playerView;
        mListener = listener;
    }

    public boolean isFullScreen() {
        return mScreenMode == SCREEN_MODE_FULLSCREEN;
    }

    public void swichScreenMode(int mode) {
        // For the same mode there is no rotate and no listener call.
        if (mode == mScreenMode) {
            return;
        }
        int lastMode = mScreenMode;
        mScreenMode = mode;
        // The rotate is applied before the listener hears of the change, so the orientation
        // request for the new mode has already been made.
        applyRotate();
        if (mListener != null) {
            mListener.onScreenChanged(mode, lastMode);
        }
    }

    /**
     * 2 横屏，3 竖屏
     */
    public void setRotateRequest(int rotateMode) {
        mRotateRequest = rotateMode;
        applyRotate();
    }

    /**
     * 回到前台或配置变化后，当前方向与游戏要求不同时重新请求
     */
    public void resumeRotate(int orientation) {
        // Nothing to restore outside full-screen mode or before any request.
        if (!isFullScreen() || mRotateRequest == ROTATE_NONE) {
            return;
        }
        // A request of 2 with portrait reported leads to a new landscape lock.
        int wanted = mRotateRequest == ROTATE_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT;
        if (orientation != wanted) {
            applyRotate();
        }
    }

    /**
     * 全屏游戏时锁定游戏的方向，其它模式不限制
     */
    private void applyRotate() {
        Activity activity = getActivity();
        if (activity == null || mRotateRequest == ROTATE_NONE) {
            return;
        }
        // Leaving full-screen mode with a request set releases the lock by asking for UNSPECIFIED.
        int requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (isFullScreen() && mRotateRequest == ROTATE_LANDSCAPE) {
            requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (isFullScreen() && mRotateRequest == ROTATE_PORTRAIT) {
            requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        activity.setRequestedOrientation(requested);
    }

    private Activity getActivity() {
        Context context = mPlayerView.getContext();
        // Walks the base contexts until it finds an Activity; if the chain ends without one, null
        // is returned and no orientation is changed.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
