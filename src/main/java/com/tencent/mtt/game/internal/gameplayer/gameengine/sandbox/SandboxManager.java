/*
 * Wraps the process-wide default uncaught-exception handler, so that a crash first logs the
 * current game's crash message and then goes on to the handler installed before it. hook() and
 * unhook() are synchronized and do nothing when already in the wanted state, and unhook() puts the
 * saved handler back.
 */
package com.tencent.mtt.game.internal.gameplayer.gameengine.sandbox;

import android.util.Log;

import com.tencent.mtt.game.base.utils.GameEnvUtils;

/**
 * 游戏运行期间，引擎的崩溃带上当前游戏的运行描述和引擎信息（GameEnvUtils.getGameCrashMessage）
 */
public class SandboxManager {
    private static final String TAG = "SandboxManager";

    private static Thread.UncaughtExceptionHandler sPrevious;
    private static boolean sHooked;

    /**
     * 装上未捕获异常的处理：输出崩溃信息，再交给原来的处理
     */
    public static synchronized void hook() {
        if (sHooked) {
            return;
        }
        // Captured in a final local for the wrapper, while sPrevious keeps the same handler for
        // unhook().
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        sPrevious = previous;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e(TAG, "game crashed: " + GameEnvUtils.getGameCrashMessage(), e);
                // With no earlier handler, the exception is only logged.
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
        sHooked = true;
    }

    /**
     * 恢复原来的处理
     */
    public static synchronized void unhook() {
        if (!sHooked) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(sPrevious);
        sPrevious = null;
        sHooked = false;
    }
}
