/*
 * Plain data holder for one friend entry in the friends response list.
 */
package com.tencent.mtt.game.base.data;

/**
 * 一个游戏好友
 */
public class GameFriend {
    public String qbOpenId;
    public String nickName;
    public String avatarUrl;

    public GameFriend() {
    }
}
