/*
 * Pill-shaped tip drawn beside the minimize button. Its height equals the anchor height, and its
 * width leaves room for the button square, the text and padding. setDirection picks which side the
 * text sits on. The show and fade methods animate alpha over 300 ms and report start and end to
 * the listener, which must be set first since it is called without a null check.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.tencent.mtt.game.base.utils.GameDeviceUtils;
import com.tencent.mtt.game.base.utils.GameResUtils;

/**
 * 最小化按钮旁展开的提示条。方向1：按钮在右，文字在左；方向2：按钮在左，文字在右
 */
public class GameMinimizeTips extends View {

    public interface IGameMinimizeTipsListener {
        void onTipsShowStart();

        void onTipsShowEnd();

        void onTipsFadeStart();

        void onTipsFadeEnd();
    }

    private static final long ANIM_DURATION = 300;

    private IGameMinimizeTipsListener mListener;
    private int mAnchorHeight;
    /**
     * Any value other than 1 is drawn like 2, with the text to the right of the button square.
     */
    private int mDirection = 2;
    private String mText;
    private int mPadding = GameDeviceUtils.dip2px(10);
    private Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRect = new RectF();

    public GameMinimizeTips(Context context) {
        super(context);
        mText = GameResUtils.getString("game_player_minimize_tips");
        mBgPaint.setColor(Color.parseColor("#CC000000"));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(GameDeviceUtils.dip2px(13));
    }

    public void setListener(IGameMinimizeTipsListener listener) {
        mListener = listener;
    }

    public void setAnchorHeight(int height) {
        mAnchorHeight = height;
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    public int getDirection() {
        return mDirection;
    }

    /** 按钮宽度（等于锚点高度）加上文字和两侧留白 */
    public int getContentWidth() {
        // Example: anchor 132 px, text 200 px wide and padding 30 px give 132 + 200 + 60 = 392 px.
        return mAnchorHeight + (int) mTextPaint.measureText(mText) + mPadding * 2;
    }

    public int getContentHeight() {
        return mAnchorHeight;
    }

    public void startShowAnim() {
        // Starting from alpha 0 makes the show animation run the full fade-in even if the view was
        // already visible.
        setAlpha(0f);
        animateAlpha(1f, true);
    }

    public void startFadeAnim() {
        // The fade runs from the view's current alpha down to 0.
        animateAlpha(0f, false);
    }

    private void animateAlpha(float to, final boolean show) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, View.ALPHA, to);
        anim.setDuration(ANIM_DURATION);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (show)
                    mListener.onTipsShowStart();
                else
                    mListener.onTipsFadeStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (show)
                    mListener.onTipsShowEnd();
                else
                    mListener.onTipsFadeEnd();
            }
        });
        anim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        mRect.set(0, 0, w, h);
        // A corner radius of half the height turns the rectangle into a pill with round ends.
        canvas.drawRoundRect(mRect, h / 2f, h / 2f, mBgPaint);
        // Direction 1 starts the text at the left padding; otherwise the text skips the
        // anchor-height square kept for the button.
        float x = mDirection == 1 ? mPadding : mAnchorHeight + mPadding;
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Ascent is negative, so this centers the glyphs vertically: with h = 132, ascent -36 and
        // descent 10, the baseline is 66 + 13 = 79.
        float baseline = h / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(mText, x, baseline, mTextPaint);
    }
}
