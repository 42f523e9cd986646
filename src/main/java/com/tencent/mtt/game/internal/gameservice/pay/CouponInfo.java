package com.tencent.mtt.game.internal.gameservice.pay;

import org.json.JSONObject;

/**
 * One coupon of the user, as the create-order reply lists it.
 */
public class CouponInfo {

    public String mCouponNo;
    /** 0 = usable, else not usable for this order */
    public int mStatus;
    /** expiry time in seconds */
    public long mDeadline;
    public int mCoin;
    /** CouponBgView.TYPE_* */
    public int mType;

    /**
     * json must not be null.
     */
    public CouponInfo(JSONObject json) {
        // Missing fields read as "" for the number and 0 for the rest, so a missing iStatus counts
        // as usable.
        mCouponNo = json.optString("sCouponNo", "");
        mStatus = json.optInt("iStatus");
        mDeadline = json.optLong("lDeadline");
        mCoin = json.optInt("iCoin");
        mType = json.optInt("iType");
    }
}
