package com.tencent.mtt.game.base.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * 工作线程的基类：一个HandlerThread和它的Handler
 */
public class GameHanderThreadBase {
    private HandlerThread mThread;
    private Handler mHandler;

    protected GameHanderThreadBase(String name) {
        mThread = new HandlerThread(name);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    public void post(Runnable task) {
        mHandler.post(task);
    }

    public boolean isAlive() {
        return mThread.isAlive();
    }

    public Looper getLooper() {
        return mThread.getLooper();
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
