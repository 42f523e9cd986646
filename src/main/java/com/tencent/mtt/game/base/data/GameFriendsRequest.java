/*
 * Plain request holder; the openid and key are carried as strings with no checks.
 */
package com.tencent.mtt.game.base.data;

/**
 * 请求游戏好友：玩家在该游戏中的openid和key
 */
public class GameFriendsRequest {
    public String gameId;
    public String qbOpenId;
    public String qbOpenKey;

    public GameFriendsRequest() {
    }
}
