/*
 * Starts a recharge order with no purchase behind it and only logs how it ends.
 * getPortalRechargeUrl picks the production or test portal template by game environment and fills
 * in the qb id and game id. startRecharge builds the user part of the pay request and passes an
 * empty PaymentSituation to Game3rdPartyOrderHelper, with this singleton as the listener that
 * receives the outcome.
 */
package com.tencent.mtt.game.internal.gameservice.recharge;

import android.app.Activity;
import android.util.Log;

import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameservice.pay.Game3rdPartyOrderHelper;
import com.tencent.mtt.game.internal.gameservice.pay.IGame3rdPayListener;
import com.tencent.mtt.game.internal.gameservice.pay.PaymentSituation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recharge outside a payment (the menu's operation bubble): a recharge order without a purchase,
 * paid through the third-party helpers. Without a logged-in user the portal recharge page opens
 * instead (getPortalRechargeUrl).
 */
public class RechargeManager implements IGame3rdPayListener {

    private static final String TAG = "RechargeManager";
    /**
     * Two %s slots, filled in order with qbId and then gameId.
     */
    private static final String PORTAL_RECHARGE_URL = "http://recharge.example/?ch=003503&qbid=%s&gameid=%s#/recharge";
    private static final String PORTAL_RECHARGE_URL_TEST = "http://recharge-test.example/?ch=003503&qbid=%s&gameid=%s#/recharge";

    private static RechargeManager sInstance;

    /**
     * Created lazily under the class lock, so concurrent first calls still share a single
     * instance.
     */
    public static synchronized RechargeManager getInstance() {
        if (sInstance == null) {
            sInstance = new RechargeManager();
        }
        return sInstance;
    }

    public static String getPortalRechargeUrl(String qbId, String gameId) {
        // Environment 0 selects the production template and any other value selects the test one;
        // qbId "q1" and gameId "g1" fill the qbid and gameid parameters.
        return String.format(GameEnvUtils.getGameEnv() == 0 ? PORTAL_RECHARGE_URL : PORTAL_RECHARGE_URL_TEST, qbId, gameId);
    }

    public void startRecharge(GameStartInfo startInfo, IGamePlayerDefaultServiceClient client, GameUserInfo userInfo, Activity activity) {
        try {
            // the user part of the pay server requests (GamePayController sends the same)
            JSONObject payParams = new JSONObject();
            payParams.put("sAppid", startInfo.gameId);
            payParams.put("sQBOpenid", userInfo.qbOpenId);
            payParams.put("sUrl", "");
            payParams.put("sAppSig", "");
            // An empty JSON object gives an empty order number, price 0, balance 0 and no coupons,
            // so the helper gets only the user and no order details.
            new Game3rdPartyOrderHelper(this, activity, client, startInfo)
                    .recharge(new PaymentSituation("", new JSONObject()), payParams, null, userInfo.qbId, false);
        } catch (JSONException e) {
            Log.e(TAG, "startRecharge", e);
        }
    }

    /**
     * Each callback below only writes to the log; no UI or state changes on any recharge outcome.
     */
    @Override
    public void on3rdPayPrepairStart() {
        Log.d(TAG, "recharge start");
    }

    @Override
    public void on3rdPayPrepaired() {
        Log.d(TAG, "recharge prepared");
    }

    @Override
    public void on3rdPaySuccess(int realSaveNum) {
        Log.d(TAG, "recharge success " + realSaveNum);
    }

    @Override
    public void on3rdPayFail(int errorCode, String errorMsg) {
        Log.d(TAG, "recharge failed " + errorCode + " " + errorMsg);
    }

    @Override
    public void on3rdPayCancel() {
        Log.d(TAG, "recharge canceled");
    }

    @Override
    public void on3rdPayNeedRelogin() {
        Log.d(TAG, "recharge needs relogin");
    }
}
