/*
 * Outcome callbacks from GameHttpsRequestProxy, invoked on its network thread; the alert signals a
 * certificate that was not accepted.
 */
package com.tencent.mtt.game.base.net;

public interface IGameHttpsRequestCallBack {
    void onHttpsTaskSuccess(GameHttpsRequest request, GameHttpsResponse response);

    void onHttpsTaskFail(GameHttpsRequest request);

    void onHttpsAlert(GameHttpsRequest request);
}
