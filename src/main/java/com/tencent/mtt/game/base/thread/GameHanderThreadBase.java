/*
 * Base for named worker threads. The constructor starts a HandlerThread and binds a Handler to its
 * looper, so posted tasks run one at a time in the order they were posted.
 */
package com.tencent.mtt.game.base.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * 工作线程的基类：一个HandlerThread和它的Handler
 */
public class GameHanderThreadBase {
    private Handler mHandler;

    protected GameHanderThreadBase(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    public void post(Runnable task) {
        mHandler.post(task);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
