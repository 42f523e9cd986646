package com.tencent.mtt.game.internal.gameservice.pay;

/**
 * The user's choice in ConfirmPayView.
 */
public interface IConfirmPayViewListener {

    /**
     * needRecharge is true when the balance and the chosen coupon do not cover the price.
     */
    void OnConfirmPay(boolean needRecharge, CouponInfo coupon);

    void OnCancelPay();
}
