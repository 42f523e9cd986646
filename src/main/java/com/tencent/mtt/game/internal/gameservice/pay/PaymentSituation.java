package com.tencent.mtt.game.internal.gameservice.pay;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The order the pay server created: order number, price, the user's balance and coupons.
 */
public class PaymentSituation {

    public String orderNo;
    public int price;
    public int balance;
    public Map<String, CouponInfo> coupons = new LinkedHashMap<String, CouponInfo>();

    /**
     * Absent fields give orderNo "", price 0 and balance 0, with no coupons.
     */
    public PaymentSituation(String gameName, JSONObject orderRsp) {
        orderNo = orderRsp.optString("sOrderNo", "");
        price = orderRsp.optInt("iPrice");
        balance = orderRsp.optInt("iBalance");
        JSONArray list = orderRsp.optJSONArray("vCoupon");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    CouponInfo coupon = new CouponInfo(item);
                    // Coupons are keyed by coupon number in list order. A repeated number replaces
                    // the earlier coupon but keeps its place.
                    coupons.put(coupon.mCouponNo, coupon);
                }
            }
        }
    }

    public boolean hasBalanceOrCoupon() {
        return balance > 0 || coupons.size() > 0;
    }

    public boolean needRecharge() {
        return needRecharge(null);
    }

    /**
     * True when the balance and the coupon together do not cover the price.
     */
    public boolean needRecharge(CouponInfo coupon) {
        // For example, balance 30 and a coupon of 50 against price 100 gives 80 < 100, so a
        // recharge is needed. An exact match covers the price.
        return balance + (coupon != null ? coupon.mCoin : 0) < price;
    }
}
