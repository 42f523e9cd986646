/*
 * Plain response holder for a game's run description. The field comments say that an empty
 * orientation or abis means no restriction, and menuList reuses the floating menu item type.
 */
package com.tencent.mtt.game.base.data;

import java.util.ArrayList;

/**
 * 游戏信息：运行描述所需的字段、游戏支持的CPU架构、初始菜单项
 */
public class GameInfoResponse {
    public String gameId;
    public String gameName;
    public String gameIconUrl;
    public String gameUrl;
    public String runUrl;
    public String engineName;
    /** "portrait" / "landscape"，空为不限 */
    public String orientation;
    /** 游戏支持的ABI，空为不限 */
    public ArrayList<String> abis;
    public ArrayList<OptnMenuInfo> menuList;

    public GameInfoResponse() {
    }
}
