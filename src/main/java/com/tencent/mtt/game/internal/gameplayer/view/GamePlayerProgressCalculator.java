/*
 * Drives a simulated loading percentage on the main thread. A Handler on the main Looper delivers
 * a tick to this callback, and each tick schedules the next one. Each tick adds step to progress
 * and reports it to the listener. It then picks the next interval and step from the band progress
 * is in and from how far status has advanced. Ticking starts with the first setStatus call made
 * while status is still STATUS_NORMAL, pause and resume drop and re-post the queued tick, and
 * STATUS_FINISH stops the rescheduling.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 加载进度计算器
 * 
 * 主要用于从  0% ~ 99% 中间 不停的加进度
 */
public class GamePlayerProgressCalculator implements Handler.Callback {
    /**
     * 初始状态
     */
    public static final int STATUS_NORMAL = 0;
    /**
     * 游戏引擎准备完成 状态
     */
    public static final int STATUS_PREPAIR = 1;
    /**
     * 游戏引擎加载
     */
    public static final int STATUS_ENGINE = 3;
    /**
     * 游戏引擎资源加载完成
     */
    public static final int STATUS_RESOURCE = 5;
    /**
     * 游戏引擎初始化完成,游戏开始启动，进度开始拉到99
     */
    public static final int STATUS_INITGAME = 7;
    /**
     * 一切就绪，收工
     */
    public static final int STATUS_FINISH = 9;

    private static final int MSG_WHAT_PROGRESS = 0;
    private int progress = 0;
    private int interval = 10;// 默认间隔时间10ms
    private int step = 1;// 每次递增1%
    private int status = STATUS_NORMAL;
    private Handler handler;
    /**
     * Starts as STAGE_ENGINE, but applyStage is not run before the first tick, so the opening
     * ticks use the field defaults: 1% every 10ms until progress reaches 15.
     */
    private int stage = STAGE_ENGINE;
    private static final int STAGE_NORMAL = 1;// 快速追赶：每10ms递增2%
    private static final int STAGE_PREPAIR = 2;// 慢速等待：每2000ms递增1%
    private static final int STAGE_ENGINE = 3;// 中速：每200ms递增1%
    private static final int STAGE_INITGAME = 4;// 停在99%，不再递增
    private boolean paused;
    private IGamePlayerProgressCalculatorListener listener;

    public GamePlayerProgressCalculator() {
        // Ticks run on the main Looper, so handleMessage and the listener run on the UI thread
        // whichever thread calls setStatus.
        handler = new Handler(Looper.getMainLooper(), this);
    }

    public void setListener(IGamePlayerProgressCalculatorListener listener) {
        this.listener = listener;

    }

    /**
     * Only the first move out of STATUS_NORMAL posts a tick; later calls just update the field
     * that each tick reads to choose its pace. If paused at that moment, resume posts the first
     * tick instead.
     */
    public void setStatus(int status) {
        if (this.status == STATUS_NORMAL && !paused)
            handler.sendEmptyMessage(MSG_WHAT_PROGRESS);
        this.status = status;
    }

    /**
     * Removing the queued tick stops the chain, because each tick is what schedules the next.
     */
    public void pause() {
        if (!paused)
            handler.removeMessages(MSG_WHAT_PROGRESS);
        paused = true;
    }

    public void resume() {
        // 在还没初始化或者已经结束时就不用自动增长了
        if (paused && status != STATUS_NORMAL && status != STATUS_FINISH) {
            // Removing before sending keeps a single tick chain even if one was already queued.
            handler.removeMessages(MSG_WHAT_PROGRESS);
            handler.sendEmptyMessage(MSG_WHAT_PROGRESS);
        }
        paused = false;
    }

    /**
     * Jumps progress to a fixed value for the current status, e.g. 30 for STATUS_ENGINE;
     * STATUS_FINISH has no case and leaves progress unchanged. The next tick picks the stage from
     * the new value.
     */
    public void restoreProgress() {

        switch (status) {
            case STATUS_ENGINE:
                progress = 30;
                break;
            case STATUS_RESOURCE:
                progress = 80;
                break;
            case STATUS_INITGAME:
                progress = 95;
                break;
            case STATUS_NORMAL:
                progress = 0;
                break;
            case STATUS_PREPAIR:
                progress = 15;
                break;
        }
    }

    private void applyStage(int stage) {
        switch (stage) {
            case STAGE_NORMAL:
                interval = 10;
                step = 2;
                break;
            case STAGE_PREPAIR:
                interval = 2000;
                step = 1;
                break;
            case STAGE_ENGINE:
                interval = 200;
                step = 1;
                break;
            // Step 0 holds progress at 99 while still ticking every 2000ms, so the listener keeps
            // getting 99 until STATUS_FINISH.
            case STAGE_INITGAME:
                interval = 2000;
                step = 0;// 固定
                break;
        }
        this.stage = stage;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_WHAT_PROGRESS) {
            advanceProgress();
            return true;
        }
        return false;

    }

    private void advanceProgress() {
        progress += step;
        if (listener != null) {
            listener.onProgressUpdate(progress);
        }
        // Example: at 40 with STATUS_ENGINE the pace is 1% per 200ms, with STATUS_PREPAIR 1% per
        // 2000ms, and with STATUS_RESOURCE or later 2% per 10ms. Below 15 the stage is left as it
        // was.
        if (progress >= 15 && progress < 70) {
            if (status < STATUS_ENGINE) {
                applyStage(STAGE_PREPAIR);
            } else if (status == STATUS_ENGINE) {
                applyStage(STAGE_ENGINE);
            } else {
                applyStage(STAGE_NORMAL);
            }
        } else if (progress >= 70 && progress < 95) {
            if (status < STATUS_RESOURCE) {
                applyStage(STAGE_PREPAIR);
            } else if (status == STATUS_RESOURCE) {
                applyStage(STAGE_ENGINE);
            } else {
                applyStage(STAGE_NORMAL);
            }
        } else if (progress >= 95 && progress < 99) {
            // From 95 to 98 the pace is 1% per 2000ms whatever the status.
            applyStage(STAGE_PREPAIR);
        } else if (progress >= 99) {
            // Clamped only after the listener has been told this tick's value.
            progress = 99;
            applyStage(STAGE_INITGAME);
        }
        // A tick already queued when STATUS_FINISH is set still adds its step and notifies, but
        // schedules nothing further.
        if (status != STATUS_FINISH) {
            handler.sendEmptyMessageDelayed(MSG_WHAT_PROGRESS, interval);
        }
    }

    /**
     * 进度回调
     *
     */
    public static interface IGamePlayerProgressCalculatorListener {
        void onProgressUpdate(int progress);
    }

}
