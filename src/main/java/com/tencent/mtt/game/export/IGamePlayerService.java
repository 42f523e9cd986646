package com.tencent.mtt.game.export;

import android.webkit.ValueCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account and pay services a running game reaches through the engine. appId is the game id;
 * an empty one means the running game. Every call answers once through its callback with a
 * Jsonifyable whose JSON carries "result" (GameResultCode) and "msg".
 */
public interface IGamePlayerService {

    /** Host sign-in of loginType ("qq" / "wx"), qbId, game-center login: a LoginResult. */
    void login(String appId, String loginType, String appSig, String appSigData, String runUrl,
            ValueCallback<LoginResult> callback);

    /** Forgets the game's login. */
    void logout(String appId, ValueCallback<Jsonifyable> callback);

    /** Logs in to the game center again with the stored account: a LoginResult with the new key. */
    void refreshToken(String appId, ValueCallback<Jsonifyable> callback);

    /** The other players the server knows for the game: "friends" [{qbopenid, nickName, avatarUrl}]. */
    void getGameFriends(String appId, ValueCallback<Jsonifyable> callback);

    /** The stored user of the game as a LoginResult, or an error when none. */
    void getUserInfo(String appId, ValueCallback<Jsonifyable> callback);

    /** "loginTypes": the login types the host has an app id for. */
    void getAvailableLoginType(String appId, ValueCallback<Jsonifyable> callback);

    /**
     * Starts a payment (same arguments as GamePayController.pay); an empty qbOpenid / qbOpenKey is
     * taken from the game's login.
     */
    void pay(String appId, String appSig, String qbOpenid, String qbOpenKey, String payItem,
            String payInfo, int payType, long requestTime, String customMeta,
            ValueCallback<PayResult> callback, String startParams);

    /**
     * Each implementation builds a new JSON object on every call.
     */
    interface Jsonifyable {
        JSONObject composeJSON();
    }

    class LoginResult implements Jsonifyable {
        public int result;
        public String msg;
        /** qbopenid */
        public String userId;
        /** qbopenkey */
        public String userKey;
        public String nickName;
        public String avatarUrl;
        public int expireIn;
        public String refreshToken;
        public String appId;
        public String rspSig;

        public LoginResult(int result, String msg) {
            this.result = result;
            this.msg = msg;
        }

        @Override
        public JSONObject composeJSON() {
            // JSON keys differ from the field names: userId becomes "qbopenid", userKey
            // "qbopenkey", appId "appid" and rspSig "rspsig". On Android a null string field
            // removes its key, so unset strings are left out. expireIn is always written, even
            // when 0.
            JSONObject json = new JSONObject();
            try {
                json.put("result", result);
                json.put("msg", msg);
                json.put("qbopenid", userId);
                json.put("qbopenkey", userKey);
                json.put("nickName", nickName);
                json.put("avatarUrl", avatarUrl);
                json.put("expireIn", expireIn);
                json.put("refreshToken", refreshToken);
                json.put("appid", appId);
                json.put("rspsig", rspSig);
            } catch (JSONException e) {
            }
            return json;
        }
    }

    class PayResult implements Jsonifyable {
        public int result;
        public String msg;
        public int realSaveNum;

        public PayResult(int result, String msg, int realSaveNum) {
            this.result = result;
            this.msg = msg;
            this.realSaveNum = realSaveNum;
        }

        @Override
        public JSONObject composeJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("result", result);
                json.put("msg", msg);
                // realSaveNum is always written, 0 included.
                json.put("realSaveNum", realSaveNum);
            } catch (JSONException e) {
            }
            return json;
        }
    }

    /** result and msg, plus the call's own fields in data. */
    class CommonResult implements Jsonifyable {
        public int result;
        public String msg;
        public JSONObject data;

        public CommonResult(int result, String msg, JSONObject data) {
            this.result = result;
            this.msg = msg;
            this.data = data;
        }

        @Override
        public JSONObject composeJSON() {
            JSONObject json = new JSONObject();
            try {
                if (data != null) {
                    // The string round trip copies data, so adding result and msg never changes
                    // the caller's object.
                    json = new JSONObject(data.toString());
                }
                // result and msg override keys of the same name in data. Example: data
                // {"loginTypes":["qq"],"result":5} with result 0 gives
                // {"loginTypes":["qq"],"result":0,"msg":...}.
                json.put("result", result);
                json.put("msg", msg);
            } catch (JSONException e) {
            }
            return json;
        }
    }
}
