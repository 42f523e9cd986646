/*
 * Lazily created process-wide worker thread. The constructor starts the thread, so the first
 * getInstance call creates it and later calls reuse it.
 */
package com.tencent.mtt.game.base.thread;

public class GamePlayerAsyncWorkThread extends GameHanderThreadBase {
    private static GamePlayerAsyncWorkThread sInstance;

    private GamePlayerAsyncWorkThread() {
        super("GamePlayerAsyncWorkThread");
    }

    public static synchronized GamePlayerAsyncWorkThread getInstance() {
        if (sInstance == null) {
            sInstance = new GamePlayerAsyncWorkThread();
        }
        return sInstance;
    }
}
