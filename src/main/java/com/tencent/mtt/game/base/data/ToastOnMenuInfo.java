/*
 * Plain holder for a message shown on the floating menu. Its int codes, strings and id list are
 * stored with no checks.
 */
package com.tencent.mtt.game.base.data;

import java.util.ArrayList;

/**
 * 悬浮菜单上的推送消息
 */
public class ToastOnMenuInfo {
    public int menuItem;
    public int actionType;
    public String title;
    public String param;
    public int filterType;
    public ArrayList<String> gameIdList;
    public String qbid;

    public ToastOnMenuInfo() {
    }
}
