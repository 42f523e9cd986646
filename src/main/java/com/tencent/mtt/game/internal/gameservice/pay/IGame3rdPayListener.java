package com.tencent.mtt.game.internal.gameservice.pay;

/**
 * Outcome of a recharge through the third-party pay helpers.
 */
public interface IGame3rdPayListener {

    void on3rdPayPrepairStart();

    void on3rdPayPrepaired();

    void on3rdPaySuccess(int realSaveNum);

    void on3rdPayFail(int errorCode, String errorMsg);

    void on3rdPayCancel();

    void on3rdPayNeedRelogin();
}
