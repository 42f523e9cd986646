/*
 * Plain holder for one menu entry; the types are ints and lExpireTime is a long.
 */
package com.tencent.mtt.game.base.data;

/**
 * 悬浮菜单的运营项
 */
public class OptnMenuInfo {
    public int eMenuType;
    public int eActionType;
    public String sParam;
    public String sShowText;
    public long lExpireTime;

    public OptnMenuInfo() {
    }
}
