/*
 * Callback given the new and the previous screen mode after a change.
 */
package com.tencent.mtt.game.export;

public interface IGamePlayerScreenChangeListener {

    void onScreenChanged(int screenMode, int lastMode);
}
