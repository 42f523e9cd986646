/*
 * Turns a payment situation, account, coupon and game start info into the JSON for the pay
 * server's order-creating call, wrapped as obj, func and data.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

import android.text.TextUtils;

import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.utils.GameUtils;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the pay server requests of the recharge.
 */
public class GamePayRequestFactory {

    /**
     * The createMidasOrder request: recharge what the order still lacks (no order: an amount the
     * pay page asks for). Shaped like GamePayController's requests: obj, func, data.
     */
    public static JSONObject getMidasOderRequst(PaymentSituation situation, GameUserInfo userInfo, CouponInfo coupon,
            JSONObject payParams, GameStartInfo startInfo, IGamePlayerDefaultServiceClient serviceClient) throws JSONException {
        JSONObject dataObject = new JSONObject();
        // The order number goes in only when there is a situation with a non-empty orderNo.
        if (situation != null && !TextUtils.isEmpty(situation.orderNo)) {
            dataObject.put("sOrderNo", situation.orderNo);
        }
        if (coupon != null) {
            dataObject.put("sCouponNo", coupon.mCouponNo);
        }
        // serviceClient must not be null; the host's offer id is used only when the host reports
        // support and gives a non-empty id, otherwise the fixed default string is sent.
        String offerId = serviceClient.getHostMidasSupport() ? serviceClient.getHostMidasOfferId() : null;
        dataObject.put("sMdsAppid", TextUtils.isEmpty(offerId) ? "YOUR_MIDAS_APP_ID" : offerId);
        // With no user, the stAccount object is left out rather than sent empty.
        if (userInfo != null) {
            JSONObject account = new JSONObject();
            account.put("sUin", userInfo.tencentUin);
            account.put("sToken", userInfo.tencentToken);
            account.put("sLoginType", userInfo.getLoginTypeString());
            dataObject.put("stAccount", account);
        }
        if (startInfo != null && !TextUtils.isEmpty(startInfo.ch)) {
            dataObject.put("sChannel", startInfo.ch);
        }
        dataObject.put("lReqTime", System.currentTimeMillis());
        // Put as given; with org.json a null payParams removes the key, so stUserInfo is then
        // absent.
        dataObject.put("stUserInfo", payParams);

        JSONObject jObject = new JSONObject();
        jObject.put("obj", GameUtils.getGamePayServer(startInfo));
        jObject.put("func", "createMidasOrder");
        jObject.put("data", dataObject);
        return jObject;
    }
}
