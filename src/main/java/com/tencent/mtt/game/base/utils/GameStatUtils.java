/*
 * Static shortcut that hands a user-behaviour key to the shared statistics singleton, which logs
 * it.
 */
package com.tencent.mtt.game.base.utils;

import com.tencent.mtt.game.export.stat.GamePlayerStatistics;

public class GameStatUtils {

    /**
     * 用户行为统计：交给GamePlayerStatistics写一行日志
     */
    public static void doUserBehaviorStat(String key) {
        GamePlayerStatistics.getInstance().statUserBehavior(key);
    }
}
