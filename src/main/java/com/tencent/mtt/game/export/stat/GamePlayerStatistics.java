/*
 * A lazily created singleton keeps the current game id, channel and openid. registerGame,
 * registerChannel and registerQbOpenId set them one at a time, and deRegister clears all three.
 * Each stat method builds a one-line event text and passes it to write, which appends those three
 * values before logging at info level. Null values print as empty text, so nothing has to be
 * registered before logging.
 */
package com.tencent.mtt.game.export.stat;

import android.util.Log;

import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;

/**
 * Statistics: there is no statistics server, every event is written as one log line (tag
 * "GamePlayerStat") with the registered game, channel and openid.
 */
public class GamePlayerStatistics {

    public static final String TAG = "GamePlayerStat";

    private static GamePlayerStatistics sInstance;

    /**
     * volatile so a value registered on one thread is seen by write on another.
     */
    private volatile String mGameId;
    private volatile String mChannel;
    private volatile String mQbOpenId;

    /**
     * synchronized so two first callers cannot create two instances.
     */
    public static synchronized GamePlayerStatistics getInstance() {
        if (sInstance == null) {
            sInstance = new GamePlayerStatistics();
        }
        return sInstance;
    }

    public void registerGame(String gameId) {
        mGameId = gameId;
    }

    public void registerChannel(String channel) {
        mChannel = channel;
    }

    public void registerQbOpenId(String qbOpenId) {
        mQbOpenId = qbOpenId;
    }

    public void deRegister() {
        mGameId = null;
        mChannel = null;
        mQbOpenId = null;
    }

    public void statGameQuality(GameStatEventInfo info) {
        statGameQuality(info, null);
    }

    /**
     * info must not be null. appId prints empty when null. Example: "quality appId= eventType=5
     * eventResult=2 ..." followed by the registered context.
     */
    public void statGameQuality(GameStatEventInfo info, String appId) {
        write("quality appId=" + str(appId)
                + " eventType=" + info.eventType
                + " eventResult=" + info.eventResult
                + " errorCode=" + info.errorCode
                + " extraErrCode=" + info.extraErrCode
                + " phase=" + info.phase
                + " loginType=" + info.loginType
                + " cost=" + info.cost
                + " gameId=" + str(info.gameId)
                + " qbopenid=" + str(info.qbopenid)
                + " expand=" + str(info.expand));
    }

    /**
     * Like the quality line but without an info object, so phase, loginType, cost, gameId and
     * qbopenid are not printed.
     */
    public void statEvent(int eventType, int eventResult, int errorCode, int extraErrCode, String expand) {
        write("event eventType=" + eventType
                + " eventResult=" + eventResult
                + " errorCode=" + errorCode
                + " extraErrCode=" + extraErrCode
                + " expand=" + str(expand));
    }

    /** A user-behaviour code (menu and hover button actions). */
    public void statUserBehavior(String key) {
        write("behavior key=" + str(key));
    }

    /** The time a game ran, in ms, written when it exits. */
    public void statRunningTime(long runningTime) {
        write("runningTime ms=" + runningTime);
    }

    private void write(String event) {
        // Example: with only game g1 registered, statUserBehavior("k") logs "behavior key=k |
        // game=g1 channel= openid=".
        Log.i(TAG, event + " | game=" + str(mGameId) + " channel=" + str(mChannel) + " openid=" + str(mQbOpenId));
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }
}
