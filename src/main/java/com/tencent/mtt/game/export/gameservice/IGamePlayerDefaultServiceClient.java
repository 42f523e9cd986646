package com.tencent.mtt.game.export.gameservice;

import android.graphics.Bitmap;
import android.webkit.ValueCallback;

import org.json.JSONObject;

/**
 * The host's account and billing services. loginType is "qq" or "wx"; callbacks get JSON with
 * "result" (0 success, -1 cancel, other failure) and the call's fields.
 */
public interface IGamePlayerDefaultServiceClient {

    void doLogin(String loginType, ValueCallback<JSONObject> callback);

    /**
     * uin names the host account whose token is refreshed. getToken takes it the same way.
     */
    void refreshToken(String loginType, String uin, ValueCallback<JSONObject> callback);

    void getToken(String loginType, String uin, ValueCallback<JSONObject> callback);

    /**
     * The available login types are those this method returns an app id for.
     */
    String getHostAppId(String loginType);

    boolean getHostMidasSupport();

    String getHostMidasOfferId();

    /**
     * The callback follows the class rule: 0 paid, -1 cancelled, any other value failed.
     */
    void doPayMidasOrder(String loginType, String uin, String offerId, String params, boolean sandbox, ValueCallback<JSONObject> callback);

    void doPayWxPayOrder(String orderInfo, String sessionId, boolean sandbox, ValueCallback<JSONObject> callback);

    boolean shouldOverrideSmsBehavior(String phoneNumber, String message);

    /** shareJson: title, description, img_title, img_url, url, from_where (18 menu, 19 game), type; icon: the game's icon or null */
    void doShare(String shareJson, Bitmap icon, ValueCallback<JSONObject> callback);

    /** paramsJson: gameName, url (the game's scheme URL), gameId */
    void doSendToDesktop(String gameName, String paramsJson, Bitmap icon, ValueCallback<JSONObject> callback);
}
