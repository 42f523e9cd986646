/*
 * Plain response holder; the friend list stays null unless a caller assigns one.
 */
package com.tencent.mtt.game.base.data;

import java.util.ArrayList;

/**
 * 游戏好友回包
 */
public class GameFriendsResponse {
    public ArrayList<GameFriend> friends;

    public GameFriendsResponse() {
    }
}
