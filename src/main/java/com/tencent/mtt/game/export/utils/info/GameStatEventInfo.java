/*
 * Mutable quality-event record plus static factories that fill eventType, eventResult and
 * optionally phase, cost, error codes and expand. Fields a factory does not set keep Java
 * defaults, 0 or null. The larger overloads build on smaller ones, so each sets eventResult only
 * through its base factory. GamePlayerStatistics.statGameQuality prints every field except
 * mIsSync.
 */
package com.tencent.mtt.game.export.utils.info;

/**
 * One quality statistic. eventResult: 0 success, 1 error, 2 trigger, 3 cost (4 is set directly
 * by callers for a token refresh).
 */
public class GameStatEventInfo {
    public int eventType;
    public int eventResult;
    public int errorCode;
    public int extraErrCode;
    public int phase;
    /** 0 QQ, 1 WX. */
    public int loginType;
    public long cost;
    /**
     * Free text; printed as empty when null.
     */
    public String expand;
    public String gameId;
    public String qbopenid;
    /** Asks for the event to be written at once; every event is. */
    public boolean mIsSync;

    public GameStatEventInfo() {
    }

    public static GameStatEventInfo createTriggerStatEvent(int eventType) {
        GameStatEventInfo info = new GameStatEventInfo();
        info.eventType = eventType;
        info.eventResult = 2;
        return info;
    }

    public static GameStatEventInfo createSuccessStatEvent(int eventType) {
        GameStatEventInfo info = new GameStatEventInfo();
        info.eventType = eventType;
        info.eventResult = 0;
        return info;
    }

    /**
     * Example: createSuccessStatEvent(7, 2, 150) yields eventType 7, eventResult 0, phase 2, cost
     * 150, with errorCode and extraErrCode left 0.
     */
    public static GameStatEventInfo createSuccessStatEvent(int eventType, int phase, long cost) {
        GameStatEventInfo info = createSuccessStatEvent(eventType);
        info.phase = phase;
        info.cost = cost;
        return info;
    }

    /**
     * Chains through the phase-and-cost overload, then adds expand.
     */
    public static GameStatEventInfo createSuccessStatEvent(int eventType, String expand, int phase, long cost) {
        GameStatEventInfo info = createSuccessStatEvent(eventType, phase, cost);
        info.expand = expand;
        return info;
    }

    public static GameStatEventInfo createErrorStatEvent(int eventType, int errorCode) {
        GameStatEventInfo info = new GameStatEventInfo();
        info.eventType = eventType;
        info.eventResult = 1;
        info.errorCode = errorCode;
        return info;
    }

    public static GameStatEventInfo createErrorStatEvent(int eventType, int errorCode, int phase, long cost) {
        GameStatEventInfo info = createErrorStatEvent(eventType, errorCode);
        info.phase = phase;
        info.cost = cost;
        return info;
    }

    /**
     * Leaves phase and cost at 0; use the six-argument overload when they are known.
     */
    public static GameStatEventInfo createErrorStatEvent(int eventType, int errorCode, int extraErrCode, String expand) {
        GameStatEventInfo info = createErrorStatEvent(eventType, errorCode);
        info.extraErrCode = extraErrCode;
        info.expand = expand;
        return info;
    }

    /**
     * Example: createErrorStatEvent(4, 11, 2, "x", 1, 300) gives eventResult 1, errorCode 11,
     * extraErrCode 2, expand "x", phase 1, cost 300.
     */
    public static GameStatEventInfo createErrorStatEvent(int eventType, int errorCode, int extraErrCode, String expand, int phase, long cost) {
        GameStatEventInfo info = createErrorStatEvent(eventType, errorCode, extraErrCode, expand);
        info.phase = phase;
        info.cost = cost;
        return info;
    }

    /**
     * Built directly rather than through another factory, so errorCode, extraErrCode and expand
     * stay unset.
     */
    public static GameStatEventInfo createCostStatEvent(int eventType, int phase, long cost) {
        GameStatEventInfo info = new GameStatEventInfo();
        info.eventType = eventType;
        info.eventResult = 3;
        info.phase = phase;
        info.cost = cost;
        return info;
    }
}
