/*
 * Mutable description of one call to the pay server. The caller fills it and passes it to
 * GameHttpsRequestProxy.send, which reads the names, sign key, body and trust flag. On failure the
 * proxy writes the response code and reason back here before it invokes the stored callback, so
 * the request also carries the failure result.
 */
package com.tencent.mtt.game.base.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 发往支付服务器的请求：POST <支付服务器>/<serverName>/<funcName>，包体为put进来的JSON
 */
public class GameHttpsRequest {
    private String mServerName;
    private String mFuncName;
    private IGameHttpsRequestCallBack mCallBack;
    private String mSignKey;
    /**
     * Body built up by put. It is created once, so repeated put calls merge their keys, and a
     * later value overwrites an earlier one for the same key.
     */
    private JSONObject mData = new JSONObject();
    private byte mType;
    /**
     * When true, the proxy's POST accepts any server certificate. When false, a handshake failure
     * leads to onHttpsAlert instead of onHttpsTaskFail.
     */
    private boolean mTrustCertificate;
    private int mHttpRspCode;
    private String mFailedReason;

    public GameHttpsRequest() {
    }

    public void setServerName(String serverName) {
        mServerName = serverName;
    }

    public String getServerName() {
        return mServerName;
    }

    public void setFuncName(String funcName) {
        mFuncName = funcName;
    }

    public String getFuncName() {
        return mFuncName;
    }

    public void setHttpsCallBack(IGameHttpsRequestCallBack callBack) {
        mCallBack = callBack;
    }

    public IGameHttpsRequestCallBack getHttpsCallBack() {
        return mCallBack;
    }

    public void setSignKey(String signKey) {
        mSignKey = signKey;
    }

    public String getSignKey() {
        return mSignKey;
    }

    /**
     * Entries are copied one by one instead of keeping the caller's object, so keys added to data
     * later are not seen. Null input is ignored.
     */
    public void put(JSONObject data) {
        if (data == null) {
            return;
        }
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                mData.put(key, data.get(key));
            } catch (JSONException e) {
            }
        }
    }

    public JSONObject getData() {
        return mData;
    }

    public void setType(byte type) {
        mType = type;
    }

    public byte getType() {
        return mType;
    }

    public void setTrustCertificate(boolean trust) {
        mTrustCertificate = trust;
    }

    public boolean getTrustCertificate() {
        return mTrustCertificate;
    }

    public void setHttpRspCode(int code) {
        mHttpRspCode = code;
    }

    public int getHttpRspCode() {
        return mHttpRspCode;
    }

    public void setFailedReason(String reason) {
        mFailedReason = reason;
    }

    public String getFailedReason() {
        return mFailedReason;
    }
}
