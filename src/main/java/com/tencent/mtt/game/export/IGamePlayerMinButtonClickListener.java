/*
 * Callback for the minimize button, given the current screen mode.
 */
package com.tencent.mtt.game.export;

public interface IGamePlayerMinButtonClickListener {

    void onMinButtonClick(int screenMode);
}
