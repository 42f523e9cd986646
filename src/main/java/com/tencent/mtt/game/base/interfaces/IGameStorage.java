/*
 * Supplies the data and sdcard root game directory paths as strings.
 */
package com.tencent.mtt.game.base.interfaces;

public interface IGameStorage {
    String getRootGamePathInData();

    String getRootGamePathInSdcard();
}
