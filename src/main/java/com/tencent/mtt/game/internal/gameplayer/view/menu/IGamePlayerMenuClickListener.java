/*
 * Callbacks for the floating menu: one per menu action, some carrying a URL or a user id and
 * nickname, plus notices when the menu opens and closes.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

/**
 * 悬浮菜单各项的点击回调
 */
public interface IGamePlayerMenuClickListener {
    void OnRechargeOfMenuClick();

    void OnShareOfMenuClick();

    void OnOpenUrlOfMenuClick(String url);

    void OnCommunityOfMenuClick();

    void OnExitOfMenuClick();

    void OnCreatShortcutOfMenuClick();

    void OnOpenUsercenterOfMenuClick(String qbid, String nickname);

    void OnMoreGameOfMenuClick(String url);

    void OnMenuShow();

    void OnMenuClose();
}
