/*
 * Plain response holder whose tips list stays null until a caller sets it.
 */
package com.tencent.mtt.game.base.data;

import java.util.ArrayList;

/**
 * 闪屏提示
 */
public class GameSplashTipsResponse {
    public ArrayList<String> tips;

    public GameSplashTipsResponse() {
    }
}
