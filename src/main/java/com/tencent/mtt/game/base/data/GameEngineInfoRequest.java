/*
 * Plain request holder naming the engine whose plugin info is wanted.
 */
package com.tencent.mtt.game.base.data;

/**
 * 游戏引擎插件信息请求
 */
public class GameEngineInfoRequest {
    public String engineName;

    public GameEngineInfoRequest() {
    }
}
