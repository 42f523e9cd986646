/*
 * Single callback for startup milestones, identified by an int type with an untyped payload.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

/**
 * 游戏启动的里程碑：0 引擎信息（JSONObject）
 */
public interface IGameMileStoneListener {
    void onMileStoneHappen(int mileStoneType, Object msg);
}
