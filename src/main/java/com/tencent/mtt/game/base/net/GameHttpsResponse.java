/*
 * Read-only wrapper over a response JSON; a null body or a missing field makes the lookup return
 * null.
 */
package com.tencent.mtt.game.base.net;

import org.json.JSONObject;

/**
 * 支付服务器的回包：回包体的JSON
 */
public class GameHttpsResponse {
    private JSONObject mData;

    public GameHttpsResponse(JSONObject data) {
        mData = data;
    }

    public Object getResponseData(String field) {
        return mData == null ? null : mData.opt(field);
    }
}
