/*
 * Plain request holder for the login. The token field nests a HostAccountToken, and no field is
 * checked or filled here.
 */
package com.tencent.mtt.game.base.data;

/**
 * 登录游戏中心请求
 */
public class GameLoginRequest {
    public String gameId;
    public String runUrl;
    public String appData;
    public String qbid;
    public String uin;
    public String privilege;
    public String signature;
    public String channel;
    public HostAccountToken token;

    public GameLoginRequest() {
    }
}
