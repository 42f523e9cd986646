/*
 * Measures engine running time, leaving out paused spans, and reports startup failures and running
 * time to GamePlayerStatistics. startGameEngine opens the first running segment, pause and resume
 * close and reopen segments, and exit closes the last one for good. All times come from
 * SystemClock.elapsedRealtime in milliseconds.
 */
package com.tencent.mtt.game.internal.gameplayer.stat;

import android.content.Context;
import android.os.SystemClock;

import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;

import java.util.ArrayList;

/**
 * 游戏运行时长（引擎启动后、暂停之外的时间）和启动阶段的统计
 */
public class GameRunningStat {

    private boolean mStarted;
    private boolean mExited;
    // 当前这段运行的开始时刻，不在运行时为0
    private long mSegmentStart;
    /**
     * Holds the sum of closed segments only; getGameRunningTime adds the open segment when it is
     * read.
     */
    private long mRunningTime;

    public GameRunningStat() {
    }

    public void startGameEngine() {
        mStarted = true;
        mExited = false;
        mRunningTime = 0;
        mSegmentStart = SystemClock.elapsedRealtime();
    }

    public void pause() {
        // Example: started at 1000 ms and paused at 4000 ms adds 3000 and marks the clock stopped;
        // a second pause then finds 0 and adds nothing.
        if (mSegmentStart > 0) {
            mRunningTime += SystemClock.elapsedRealtime() - mSegmentStart;
            mSegmentStart = 0;
        }
    }

    public void resume() {
        // No segment opens before startGameEngine or after exit, and a resume while already
        // running keeps the earlier start time.
        if (mStarted && !mExited && mSegmentStart == 0) {
            mSegmentStart = SystemClock.elapsedRealtime();
        }
    }

    public void exit() {
        pause();
        mExited = true;
    }

    public long getGameRunningTime() {
        if (mSegmentStart > 0) {
            return mRunningTime + SystemClock.elapsedRealtime() - mSegmentStart;
        }
        return mRunningTime;
    }

    /**
     * 启动阶段的统计：出错的阶段（stage < 0）记一条启动失败
     */
    public void statResourceLoad(int stage, int progress, String msg, String stepStatus, String pluginVersion,
            String engineName) {
        if (stage < 0) {
            GameStatEventInfo info = GameStatEventInfo.createErrorStatEvent(10, stage);
            // Example expand: stepStatus:1_2,progress:40,pluginVersion:v,engine:e,msg:m, with each
            // value inserted as passed.
            info.expand = "stepStatus:" + stepStatus + ",progress:" + progress + ",pluginVersion:" + pluginVersion
                    + ",engine:" + engineName + ",msg:" + msg;
            GamePlayerStatistics.getInstance().statGameQuality(info);
        }
    }

    public static void gameRunningTimeStat(Context context, long runningTime, GameRunningStat stat) {
        GamePlayerStatistics.getInstance().statRunningTime(runningTime);
    }

    /**
     * 经过的启动阶段，如 "1_2_3_4_5_8"
     */
    public static String getGamePlayerStepStatus(ArrayList<Integer> steps) {
        StringBuilder sb = new StringBuilder();
        for (Integer step : steps) {
            if (sb.length() > 0) {
                sb.append('_');
            }
            sb.append(step);
        }
        return sb.toString();
    }
}
