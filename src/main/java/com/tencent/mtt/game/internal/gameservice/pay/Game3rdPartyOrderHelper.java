/*
 * Creates a payment order on the game pay server and hands the answer to Game3rdPartyPayHelper.
 * recharge either orders anonymously or first fetches a token for the stored account through the
 * service client. requestMidasOrder builds and sends the createMidasOrder request with this object
 * as its callback. onHttpsTaskSuccess turns the reply into a flat result object, and
 * handleOrderResult dispatches it by platform type to a Midas or WeChat Pay call. A code 19 reply
 * triggers one token refresh and resend through refreshTokenAndRetry, which reuses the situation,
 * parameters, coupon and user kept in fields.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.net.GameHttpsRequest;
import com.tencent.mtt.game.base.net.GameHttpsResponse;
import com.tencent.mtt.game.base.net.IGameHttpsRequestCallBack;
import com.tencent.mtt.game.base.utils.GameHttpsRequestProxy;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.GameUtils;
import com.tencent.mtt.game.export.utils.info.GameResultCode;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameservice.account.GameAccountManager;
import com.tencent.mtt.game.internal.gameservice.network.GameHttpsCertificatesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Game3rdPartyOrderHelper implements IGameHttpsRequestCallBack {


	private static final String RSP_FIELD = "rsp";

	public static final int RECHARGE_APP_TYPE_DEFAULT = -1;
	public static final int RECHARGE_APP_TYPE_MIDAS = 0;
	public static final int RECHARGE_APP_TYPE_WXPAY = 1;
	public static final int RECHARGE_APP_TYPE_WX_SCAN = 2;

	/**
	 * RECHARGE_APP_TYPE_DEFAULT and RECHARGE_PAY_PLAT_TYPE_DEFAULT are both -1, so a reply without
	 * stParam is dispatched as a Midas URL.
	 */
	public static final int RECHARGE_PAY_PLAT_TYPE_DEFAULT = -1;
	public static final int RECHARGE_PAY_PLAT_TYPE_MIDAS_SDK = 0;
	public static final int RECHARGE_PAY_PLAT_TYPE_MIDAS_H5 = 1;
	public static final int RECHARGE_PAY_PLAT_TYPE_WXPAY_APP = 2;
	public static final int RECHARGE_PAY_PLAT_TYPE_WXPAY_H5 = 3;
	public static final int RECHARGE_PAY_PLAT_TYPE_WXPAY_QRCODE = 4;
	public static final int RECHARGE_PAY_PLAT_TYPE_MIDAS_ANOMYNOUS = 5;

	private IGamePlayerDefaultServiceClient serviceClient;
	private GameStartInfo startInfo;
	private IGame3rdPayListener listener;
	private Context context;
	/**
	 * Order inputs stored by recharge on the logged-in path so refreshTokenAndRetry can resend the
	 * same order.
	 */
	PaymentSituation situation;
	JSONObject payParams;
	CouponInfo coupon;
	GameUserInfo userInfo;
	/**
	 * requestMidasOrder clears it on the anonymous path, where there is no token to refresh.
	 */
	private boolean canRetry = true;


	public Game3rdPartyOrderHelper(IGame3rdPayListener listener, Context context
			, IGamePlayerDefaultServiceClient serviceClient, GameStartInfo info){
		this.context = context;
		this.listener = listener;
		this.serviceClient = serviceClient;
		this.startInfo = info;
	}


	/**
	 * Only the null check uses sQBOpenid; the account is looked up by the sQBOpenid value inside
	 * payParams.
	 */
	public void recharge(PaymentSituation situation, JSONObject payParams, CouponInfo coupon, String sQBOpenid ,boolean has3rdPartyPay){
		if(listener != null){
			listener.on3rdPayPrepairStart();
		}
		if(sQBOpenid == null){//sQBOpenid为空时不带用户信息下单
			// This path leaves the stored fields untouched, which is harmless because
			// requestMidasOrder turns off the retry that would read them.
			requestMidasOrder(situation, null, coupon, payParams);
			return;
		}
		final PaymentSituation tempSituation = situation;
		final JSONObject tempPayParams = payParams;
		final CouponInfo tempCoupon = coupon;
		final String qbOpenId = payParams.optString("sQBOpenid");
		this.situation = tempSituation;
		this.payParams = payParams;
		this.coupon = tempCoupon;
		// Each recharge gets one refresh-and-retry; onHttpsTaskSuccess clears this before retrying.
		canRetry = true;
		final GameUserInfo user = GameAccountManager.getInstance().getGameAccountByQbOpenId(qbOpenId);
		if(user == null){
			if(listener != null){
				listener.on3rdPayNeedRelogin();
			}
			return;
		}
		// The order is sent from the token callback, after the fetched token has been written into
		// the account object.
		ValueCallback<JSONObject> vc = new ValueCallback<JSONObject>() {
			@Override
			public void onReceiveValue(JSONObject extParam) {
				onTokenLoaded(extParam);
			}

			public void onTokenLoaded(JSONObject extParam) {
				user.tencentToken = extParam.optString("token");
				requestMidasOrder(tempSituation, user, tempCoupon, tempPayParams);
			}
		};
		serviceClient.getToken(user.getLoginTypeString(),user.tencentUin, vc);

	}

	private void requestMidasOrder(PaymentSituation situation,
			GameUserInfo userInfo, CouponInfo coupon, JSONObject payParams) {

		if (userInfo == null) {
			// 未登录时不做刷新token重试
			canRetry = false;
			this.userInfo = null;
		} else {
			this.userInfo = userInfo;
			// this.userInfo is not null in this branch. An account that is logged out or has an
			// empty token stops here with a relogin request and an error statistic, and no request
			// is sent.
			if (this.userInfo == null || !this.userInfo.isLogined()
					|| TextUtils.isEmpty(this.userInfo.tencentToken)) {
				if (listener != null) {
					listener.on3rdPayNeedRelogin();
				}
				GameStatEventInfo info = GameStatEventInfo.createErrorStatEvent(8,902,0,"AccountInfo Invalid");
				GamePlayerStatistics.getInstance().statGameQuality(info);
				return;
			}
		}

		try {
			String gamePayServer = GameUtils.getGamePayServer(startInfo);
			// A JSONException while building the request is reported as failure -1 and skips the
			// trigger statistic below.
			JSONObject requestJson = GamePayRequestFactory.getMidasOderRequst(
					situation, userInfo, coupon, payParams, startInfo,
					serviceClient);
			GameHttpsRequest request = new GameHttpsRequest();
			request.setServerName(gamePayServer);
			request.setFuncName("createMidasOrder");
			request.setHttpsCallBack(this);
			// Logged-in orders are signed with the account's openid, anonymous ones with the
			// literal nologin.
			String sign = (userInfo != null ? userInfo.qbOpenId : "nologin");
			request.setSignKey(sign);
			request.put(requestJson);
			request.setTrustCertificate(false);
			GameHttpsRequestProxy.send(request);
		} catch (JSONException e) {
			if (listener != null) {
				listener.on3rdPayFail(-1, e.getMessage());
			}
			return;
		}
		GameStatEventInfo info = GameStatEventInfo.createTriggerStatEvent(8);
		GamePlayerStatistics.getInstance().statGameQuality(info);
	}


	@Override
	public void onHttpsTaskSuccess(GameHttpsRequest request,GameHttpsResponse response) {
		try{
			// The rsp field is parsed as its own JSON object; a missing field or key throws and
			// ends in on3rdPayFail(-1).
			JSONObject rsp = new JSONObject(response.getResponseData(RSP_FIELD).toString());
			JSONObject result = new JSONObject();
			final int iResult = rsp.getInt("iResult");
			// Maps server codes onto GameResultCode: 0 means success, 3 means need-refresh-token,
			// and 19 means a refresh and resend while canRetry holds. Anything else is a failure.
			if (iResult == 0) {
				result.put("result", GameResultCode.RET_SUCCESS);
			} else if (iResult == 3) {
				result.put("result", GameResultCode.RET_NEED_REFRESH_TOKEN);
			} else if (iResult == 19
					&& canRetry) {
				canRetry = false;
				refreshTokenAndRetry();
				return;
			} else {
				result.put("result", GameResultCode.RET_FAILED);
			}
			result.put("sResult", iResult);
			result.put("msg", rsp.getString("sErrMsg"));

			// Without stParam the URL comes from sMdsPayUrl with appType -1. With it, iPlatType
			// picks the channel and the URL and parameter come from sUrl and sParam, except that
			// iPlatType -1 still uses sMdsPayUrl.
			JSONObject stParam = rsp.optJSONObject("stParam");
			if (stParam == null) {
				result.put("payUrl", rsp.getString("sMdsPayUrl"));
				result.put("appType", RECHARGE_APP_TYPE_DEFAULT);
			} else {
				int iPlatType = stParam.optInt("iPlatType",
						RECHARGE_PAY_PLAT_TYPE_DEFAULT);
				result.put("appType", iPlatType);
				if (iPlatType == RECHARGE_PAY_PLAT_TYPE_DEFAULT) {
					result.put("payUrl", rsp.getString("sMdsPayUrl"));
				} else {
					result.put("payUrl", stParam.optString("sUrl", ""));
					result.put("payParam", stParam.optString("sParam", ""));
				}
			}
			handleOrderResult(result.toString());

		}catch (Throwable e) {
			if(listener != null){
				listener.on3rdPayFail(-1, e.getMessage());
			}
		}

	}

	@Override
	public void onHttpsTaskFail(GameHttpsRequest request) {
		try{

			// The HTTP status code becomes the result code, and the failure reason becomes the
			// message.
			int errorCode = request.getHttpRspCode();
			String errDes = request.getFailedReason();
			JSONObject result = new JSONObject();
			result.put("result", errorCode);
			result.put("msg", errDes);
			handleOrderResult(result.toString());

		}catch (Throwable e) {
			if(listener != null){
				listener.on3rdPayFail(-1, e.getMessage());
			}
		}
	}


	@Override
	public void onHttpsAlert(GameHttpsRequest request) {
		GameHttpsCertificatesUtils.showCertificateNotifyDialog(context,request,GameHttpsCertificatesUtils.getDefaultUserCertificatesListener());
	}


	private void handleOrderResult(String result){
		// A new pay helper per order carries the current userInfo, which is null for anonymous
		// orders.
		Game3rdPartyPayHelper helper = new Game3rdPartyPayHelper(listener, context,serviceClient, startInfo,userInfo);
		try {
			JSONObject jsonResult = new JSONObject(result);
			int iResult = jsonResult.getInt("result");
			if (iResult == GameResultCode.RET_SUCCESS) {
				int appType = jsonResult.getInt("appType");
				// appType 4, the QR-code type, matches no case, so no payment call is made, yet
				// the success statistic below is still recorded.
				switch (appType) {
				case RECHARGE_PAY_PLAT_TYPE_DEFAULT:
				case RECHARGE_PAY_PLAT_TYPE_MIDAS_SDK:
				case RECHARGE_PAY_PLAT_TYPE_MIDAS_H5:
				case RECHARGE_PAY_PLAT_TYPE_MIDAS_ANOMYNOUS:
					// The second argument tells callMidas whether this is the anonymous Midas
					// type.
					helper.callMidas(jsonResult.getString("payUrl"),appType == RECHARGE_PAY_PLAT_TYPE_MIDAS_ANOMYNOUS);
					break;
				case RECHARGE_PAY_PLAT_TYPE_WXPAY_APP:
				case RECHARGE_PAY_PLAT_TYPE_WXPAY_H5:
					helper.callWxPay(jsonResult.getString("payParam"),jsonResult.getString("payUrl"));
					break;
				}
				GameStatEventInfo info = GameStatEventInfo.createSuccessStatEvent(8);
				info.extraErrCode = jsonResult.optInt("sResult",0);
				info.expand = jsonResult.optString("msg","");
				GamePlayerStatistics.getInstance().statGameQuality(info);
			} else {
				GameStatEventInfo info = GameStatEventInfo.createErrorStatEvent(8,900,jsonResult.optInt("sResult",0),jsonResult.optString("msg",""));
				GamePlayerStatistics.getInstance().statGameQuality(info);
				listener.on3rdPayFail(iResult, jsonResult.optString("msg",""));
			}
		} catch (JSONException e) {
			GameStatEventInfo info = GameStatEventInfo.createErrorStatEvent(8,900,0,e.getMessage());
			GamePlayerStatistics.getInstance().statGameQuality(info);
			listener.on3rdPayFail(-1, e.getMessage());
		}

	};




	/**
	 * Logs phase 1 of the refresh and asks the service client for a new token using the account's
	 * wx or qq login type. When it answers, logs phase 2 with the refresh result code.
	 */
	private void refreshTokenAndRetry() {
		GameStatEventInfo info = new GameStatEventInfo();
		info.eventType = 8;
		info.eventResult = 4;
		info.phase = 1;
		GamePlayerStatistics.getInstance().statGameQuality(info);
		ValueCallback<JSONObject> refreshCallback = new ValueCallback<JSONObject>() {
			@Override
			public void onReceiveValue(JSONObject value) {
				onRefreshTokenResult(value);
			}

			public void onRefreshTokenResult(JSONObject result) {
				// A missing result field counts as -2, which takes the failure path.
				int rtn = result.optInt("result", -2);
				if (rtn == 0) {
					// On success the token is updated in place and the order sent again; canRetry
					// stays false, so a second code 19 fails.
					userInfo.tencentToken = result.optString("token");
					requestMidasOrder(situation, userInfo, coupon, payParams);
				} else {
					// need_relogin decides between a relogin request and a plain failure carrying
					// the refresh code.
					if (result.optBoolean("need_relogin", false)) {
						if (listener != null) {
							listener.on3rdPayNeedRelogin();
						}
						GameStatEventInfo info = GameStatEventInfo.createErrorStatEvent(8,902,result.optInt("errorCode"),"onRefreshToken fail INVALIDATE");
						GamePlayerStatistics.getInstance().statGameQuality(info);
					} else {
						if (listener != null) {
							listener.on3rdPayFail(rtn,
									"onRefreshToken fail OTHER ERROR");
						}
						GameStatEventInfo info = GameStatEventInfo.createErrorStatEvent(8,900,result.optInt("errorCode"),"onRefreshToken fail OTHER ERROR");
						GamePlayerStatistics.getInstance().statGameQuality(info);
					}
				}
				GameStatEventInfo info = new GameStatEventInfo();
				info.eventType = 8;
				info.eventResult = 4;
				info.phase = 2;
				info.extraErrCode = rtn;
				GamePlayerStatistics.getInstance().statGameQuality(info);
			}
		};
		// userInfo is set here because code 19 retries only while canRetry is still true, which
		// requires the logged-in path that stored the account.
		String loginType = userInfo.isWXAccount()?"wx":"qq";
		serviceClient.refreshToken(loginType,userInfo.tencentUin, refreshCallback);
	}
}
