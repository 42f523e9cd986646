/*
 * Single callback reporting a menu controller state transition as the old and the new STATE.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

/**
 * 悬浮按钮与菜单面板的状态变化通知
 */
public interface OnMenuStateChangedListener {
    void onStateChanged(GamePlayerMenuController.STATE from, GamePlayerMenuController.STATE to);
}
