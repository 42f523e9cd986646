/*
 * Plain request holder for menu info with three string fields, null until set.
 */
package com.tencent.mtt.game.base.data;

/**
 * 悬浮菜单运营信息请求
 */
public class OptnMenuReq {
    public String sAppid;
    public String sQBID;
    public String sPlatform;

    public OptnMenuReq() {
    }
}
