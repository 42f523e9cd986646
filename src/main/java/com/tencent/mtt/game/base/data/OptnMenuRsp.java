/*
 * Plain response holder; vMenuList stays null until a caller assigns it.
 */
package com.tencent.mtt.game.base.data;

import java.util.ArrayList;

/**
 * 悬浮菜单运营信息回包
 */
public class OptnMenuRsp {
    public ArrayList<OptnMenuInfo> vMenuList;

    public OptnMenuRsp() {
    }
}
