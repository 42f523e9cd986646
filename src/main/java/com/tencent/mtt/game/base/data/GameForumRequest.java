/*
 * Plain mutable request holder. The nested head groups the guid, qua and timestamp strings, and
 * nothing here fills or checks any field.
 */
package com.tencent.mtt.game.base.data;

/**
 * 话题圈地址请求
 */
public class GameForumRequest {
    public RequestHead head;
    public String source;
    public String gameId;
    public String channel;

    public static class RequestHead {
        public String guid;
        public String qua;
        public String timestamp;

        public RequestHead() {
        }
    }

    public GameForumRequest() {
    }
}
