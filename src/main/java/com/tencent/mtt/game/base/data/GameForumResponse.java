/*
 * Plain response holder carrying one forum address string, null until set.
 */
package com.tencent.mtt.game.base.data;

/**
 * 话题圈地址回包
 */
public class GameForumResponse {
    public String forumUrl;

    public GameForumResponse() {
    }
}
