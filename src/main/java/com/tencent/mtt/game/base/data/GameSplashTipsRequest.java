/*
 * Request holder with no fields; an instance only stands for the request kind.
 */
package com.tencent.mtt.game.base.data;

/**
 * 闪屏提示请求（无参数）
 */
public class GameSplashTipsRequest {

    public GameSplashTipsRequest() {
    }
}
