/*
 * Plain request holder with a game id and a channel, both null until set.
 */
package com.tencent.mtt.game.base.data;

/**
 * 游戏信息请求
 */
public class GameInfoRequest {
    public String gameId;
    public String channel;

    public GameInfoRequest() {
    }
}
