/*
 * Lazily built, process-wide single instance of a worker thread based on GameHanderThreadBase;
 * getInstance is synchronized, so concurrent first calls still create only one instance.
 */
package com.tencent.mtt.game.internal.gameplayer.stat;

import com.tencent.mtt.game.base.thread.GameHanderThreadBase;

public class GamePlayerStatAsyncWorkThread extends GameHanderThreadBase {
    private static GamePlayerStatAsyncWorkThread sInstance;

    private GamePlayerStatAsyncWorkThread() {
        // The fixed name given to the base class lets this thread be told apart from other
        // threads.
        super("GamePlayerStatAsyncWorkThread");
    }

    public static synchronized GamePlayerStatAsyncWorkThread getInstance() {
        if (sInstance == null) {
            sInstance = new GamePlayerStatAsyncWorkThread();
        }
        return sInstance;
    }
}
