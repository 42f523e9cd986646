/*
 * Generic callback for one request and response exchange. It keeps apart an unavailable service, a
 * request-side failure, a response-side failure and success.
 */
package com.tencent.mtt.game.base.interfaces;

public interface IGameRequestCallback<Req, Rsp> {
    void onServiceNotAvailable(Req request);

    void onRequestFailed(Req request, int errCode, String errMsg);

    void onResponseFailed(Req request, int errCode, String errMsg);

    void onReceivedResult(Req request, Rsp response);
}
