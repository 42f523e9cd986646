/*
 * Draws a full-screen dim layer with a centered white panel showing the pay text, price, balance,
 * an optional coupon list and a tips line, then cancel and confirm buttons. setUserPayInfo fills
 * it from a PaymentSituation and must run before the view is used, because updateState and the
 * confirm button read mSituation. Choosing a coupon calls back into OnSelected, which updates the
 * choice and redraws the tips and confirm label. Either button removes the view from its parent
 * before telling the IConfirmPayViewListener.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mtt.game.base.utils.GameDeviceUtils;

/**
 * Asks the user to confirm a payment: price, balance, the coupons to choose from, confirm and
 * cancel. Shown over the game in the Activity's decor view.
 */
public class ConfirmPayView extends FrameLayout implements CouponManagerView.ICouponSelectListener {

    private static final int PANEL_WIDTH_DP = 300;
    private static final int PADDING_DP = 12;
    /**
     * The coupon list is sized to at most this many rows of 50 dp.
     */
    private static final int MAX_VISIBLE_COUPONS = 3;

    private IConfirmPayViewListener mListener;
    private PaymentSituation mSituation;
    private CouponInfo mSelectedCoupon;
    private float mDensity;

    private LinearLayout mPanel;
    private TextView mPayInfoText;
    private TextView mPriceText;
    private TextView mBalanceText;
    private TextView mTipsText;
    CouponManagerView mCouponView;
    Button mConfirmButton;
    Button mCancelButton;

    public ConfirmPayView(Context context, IConfirmPayViewListener listener) {
        super(context);
        mListener = listener;
        mDensity = GameDeviceUtils.getDensity();
        // Translucent black dims the screen around the panel.
        setBackgroundColor(0x99000000);
        // 挡住下面的游戏
        setClickable(true);

        int padding = dp(PADDING_DP);
        mPanel = new LinearLayout(context);
        mPanel.setOrientation(LinearLayout.VERTICAL);
        mPanel.setBackgroundColor(Color.WHITE);
        mPanel.setPadding(padding, padding, padding, padding);

        TextView title = createText(context, 18, Color.BLACK);
        title.setText("确认支付");
        title.setGravity(Gravity.CENTER);
        mPanel.addView(title);
        mPayInfoText = createText(context, 14, Color.DKGRAY);
        mPanel.addView(mPayInfoText);
        mPriceText = createText(context, 14, Color.BLACK);
        mPanel.addView(mPriceText);
        mBalanceText = createText(context, 14, Color.BLACK);
        mPanel.addView(mBalanceText);
        mTipsText = createText(context, 14, Color.RED);
        mPanel.addView(mTipsText);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        mCancelButton = new Button(context);
        mCancelButton.setText("取消");
        mCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removed first, so the listener is told after the view is gone.
                dismiss();
                mListener.OnCancelPay();
            }
        });
        buttons.addView(mCancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mConfirmButton = new Button(context);
        mConfirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Passes whether a recharge is needed with the chosen coupon, and that coupon,
                // which is null when none is chosen.
                mListener.OnConfirmPay(mSituation.needRecharge(mSelectedCoupon), mSelectedCoupon);
            }
        });
        buttons.addView(mConfirmButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mPanel.addView(buttons);

        // Fixed at 300 dp wide and centered; its height follows its content.
        addView(mPanel, new LayoutParams(dp(PANEL_WIDTH_DP), LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setUserPayInfo(PaymentSituation situation, String payInfo) {
        mSituation = situation;
        // A new situation starts with no coupon chosen.
        mSelectedCoupon = null;
        mPayInfoText.setText(payInfo);
        mPriceText.setText("价格：" + situation.price + " 金币");
        mBalanceText.setText("余额：" + situation.balance + " 金币");
        if (situation.coupons.size() > 0) {
            // Example: 5 coupons at density 2 give rows = 3 and a list 300 px high; one coupon
            // gives 100 px.
            int rowHeight = (int) (mDensity * 50);
            int rows = Math.min(situation.coupons.size(), MAX_VISIBLE_COUPONS);
            mCouponView = new CouponManagerView(getContext(), this);
            // CouponManagerView.init reads the list width from its layout params.
            mCouponView.setLayoutParams(new LinearLayout.LayoutParams(dp(PANEL_WIDTH_DP - 2 * PADDING_DP), rowHeight * rows));
            mCouponView.init(situation.coupons, null);
            // the tips line stays right above the buttons
            mPanel.addView(mCouponView, mPanel.indexOfChild(mTipsText));
        }
        updateState();
    }

    public void showConfirmPayView(FrameLayout parent) {
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void OnSelected(String code) {
        // An empty code clears the choice; otherwise the coupon is looked up by code in the
        // situation's coupons.
        mSelectedCoupon = TextUtils.isEmpty(code) ? null : mSituation.coupons.get(code);
        // Rebuilt with the chosen code so the list marks that row.
        mCouponView.init(mSituation.coupons, code);
        updateState();
    }

    /**
     * Example without recharge: price 100 with a 20-coin coupon shows 80 to deduct, and a 120-coin
     * coupon is clamped to 0. When needRecharge says a recharge is needed, price 100, balance 30
     * and a 20-coin coupon show 50 to recharge.
     */
    private void updateState() {
        int coin = mSelectedCoupon != null ? mSelectedCoupon.mCoin : 0;
        if (mSituation.needRecharge(mSelectedCoupon)) {
            mTipsText.setText("余额不足，需充值 " + (mSituation.price - mSituation.balance - coin) + " 金币");
            mConfirmButton.setText("去充值");
        } else {
            mTipsText.setText("将从余额扣除 " + Math.max(mSituation.price - coin, 0) + " 金币");
            mConfirmButton.setText("确认支付");
        }
    }

    private void dismiss() {
        // Does nothing when the view is not attached, so a second call has no effect.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private TextView createText(Context context, int sizeDp, int color) {
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        text.setTextColor(color);
        text.setPadding(0, dp(4), 0, dp(4));
        return text;
    }

    /**
     * Truncates toward zero: 12 dp at density 2.75 is 33 px, and at density 1.33 it is 15 px.
     */
    private int dp(int value) {
        return (int) (value * mDensity);
    }
}
