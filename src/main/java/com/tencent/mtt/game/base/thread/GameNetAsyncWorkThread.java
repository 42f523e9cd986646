/*
 * Lazily created process-wide worker thread for network tasks. GameHttpsRequestProxy posts its
 * requests here, so they run one after another.
 */
package com.tencent.mtt.game.base.thread;

public class GameNetAsyncWorkThread extends GameHanderThreadBase {
    private static GameNetAsyncWorkThread sInstance;

    private GameNetAsyncWorkThread() {
        super("GameNetAsyncWorkThread");
    }

    public static synchronized GameNetAsyncWorkThread getInstance() {
        if (sInstance == null) {
            sInstance = new GameNetAsyncWorkThread();
        }
        return sInstance;
    }
}
