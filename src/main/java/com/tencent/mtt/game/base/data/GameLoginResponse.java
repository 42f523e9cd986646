/*
 * Plain response holder for login results; every field is public and defaults to null or zero.
 */
package com.tencent.mtt.game.base.data;

/**
 * 登录游戏中心回包
 */
public class GameLoginResponse {
    public String sQBOpenid;
    public String sQBOpenKey;
    public int iExpireIn;
    public String sRefreshToken;
    public String sRspSig;

    public GameLoginResponse() {
    }
}
