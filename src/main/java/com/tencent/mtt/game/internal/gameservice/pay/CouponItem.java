/*
 * Lays out one coupon row: a CouponBgView inset by a margin on every side, and inside it a column
 * with the coin value and expiry date. init fills it from a CouponInfo, and setSelected passes the
 * choice on to the background view.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of CouponManagerView: the coupon drawn on a CouponBgView, with its value and expiry.
 */
public class CouponItem extends FrameLayout {

    public CouponInfo mCouponInfo;

    private boolean mSelected;
    private CouponBgView mBgView;
    private TextView mCoinText;
    private TextView mDeadlineText;

    /**
     * width and height are the row's size in pixels; density only sets the 4 dp inset.
     */
    public CouponItem(Context context, int width, int height, float density) {
        super(context);
        int margin = (int) (4 * density);
        mBgView = new CouponBgView(context);
        // Example: a 552 x 100 px row at density 2 has an 8 px margin, so the background is 536 x
        // 84 px placed at (8, 8).
        LayoutParams bgParams = new LayoutParams(width - 2 * margin, height - 2 * margin);
        bgParams.leftMargin = margin;
        bgParams.topMargin = margin;
        addView(mBgView, bgParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_VERTICAL);
        mCoinText = new TextView(context);
        mCoinText.setTextColor(Color.BLACK);
        mCoinText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        texts.addView(mCoinText);
        mDeadlineText = new TextView(context);
        mDeadlineText.setTextColor(Color.GRAY);
        mDeadlineText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        texts.addView(mDeadlineText);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Starts the text past the background's mLeftWidth plus twice the margin, measured inside
        // mBgView since the column is its child.
        textParams.leftMargin = mBgView.mLeftWidth + margin * 2;
        mBgView.addView(texts, textParams);
    }

    public void init(CouponInfo info) {
        mCouponInfo = info;
        mBgView.setType(info.mType);
        mCoinText.setText(info.mCoin + " 金币");
        // mDeadline is in seconds and Date takes milliseconds, so it is scaled by 1000 as a long.
        String deadline = "有效期至 " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(info.mDeadline * 1000));
        // Any non-zero status marks the coupon as unusable in the text.
        if (info.mStatus != 0) {
            deadline += "（不可用）";
        }
        mDeadlineText.setText(deadline);
    }

    public boolean getSelected() {
        return mSelected;
    }

    /**
     * Kept apart from View's selected state, which the list resets when it lays out its rows.
     */
    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
        mBgView.setIsSelected(selected);
    }
}
