/*
 * Plain holder for a host account ticket, nested in the login and qbId requests.
 */
package com.tencent.mtt.game.base.data;

/**
 * 宿主账号票据
 */
public class HostAccountToken {
    public String appId;
    public String token;
    public int type;

    public HostAccountToken() {
    }
}
