/*
 * Plain request holder pairing a uin and a login type with a host token.
 */
package com.tencent.mtt.game.base.data;

/**
 * 用宿主账号换取qbId的请求
 */
public class GetQbIdRequest {
    public String uin;
    public String loginType;
    public HostAccountToken token;

    public GetQbIdRequest() {
    }
}
