/*
 * Runs a task on the main thread: inline when the caller is already on it, otherwise posted to a
 * main-looper Handler that is created once under the class lock.
 */
package com.tencent.mtt.game.internal.gameplayer.utils;

import android.os.Handler;
import android.os.Looper;

import com.tencent.mtt.game.base.thread.GameHanderThreadBase;

public class ThreadUtils {
    private static Handler sUiHandler;

    public static void runOnUiThread(Runnable task) {
        if (GameHanderThreadBase.isMainThread()) {
            task.run();
            return;
        }
        synchronized (ThreadUtils.class) {
            if (sUiHandler == null) {
                sUiHandler = new Handler(Looper.getMainLooper());
            }
        }
        sUiHandler.post(task);
    }
}
