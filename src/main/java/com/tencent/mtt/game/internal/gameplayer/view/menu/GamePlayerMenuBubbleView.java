/*
 * Message bubble shown beside the floating button: a TextView whose background is painted by hand
 * as a rounded rectangle plus a side arrow. show measures the bubble, places it with translations
 * so the arrow tip lands on the given point, and adds it to the parent. dismiss removes it and
 * notifies the listener.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.mtt.game.base.utils.GameDeviceUtils;

/**
 * 悬浮按钮旁的消息气泡。箭头指向悬浮按钮：镜像时气泡在锚点右侧、箭头朝左，否则气泡在锚点左侧、箭头朝右
 */
public class GamePlayerMenuBubbleView extends TextView {

    public interface OnPopupListener {
        void onDismiss();
    }

    private boolean mMirror;
    private OnPopupListener mListener;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRect = new RectF();
    private Path mArrow = new Path();
    private int mArrowSize = GameDeviceUtils.dip2px(6);
    private int mRadius = GameDeviceUtils.dip2px(4);

    public GamePlayerMenuBubbleView(Context context, String msg) {
        super(context);
        setText(msg);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, GameDeviceUtils.dip2px(13));
        // Width is capped at 200 dp, so long messages wrap onto more lines.
        setMaxWidth(GameDeviceUtils.dip2px(200));
        setGravity(Gravity.CENTER_VERTICAL);
        mPaint.setColor(Color.parseColor("#CC000000"));
        updatePadding();
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
        // Padding is rebuilt because the extra arrow room moves to the other side.
        updatePadding();
        invalidate();
    }

    public void setOnPopupListener(OnPopupListener listener) {
        mListener = listener;
    }

    /**
     * 加入parent，(x, y)为箭头尖端的位置
     */
    public void show(FrameLayout parent, int x, int y) {
        // Measuring with unspecified specs before adding gives the natural size, bounded by the
        // max width, so the position can be worked out now.
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Example: w 300, h 80 and a tip at (500, 400). Unmirrored, the right edge where the tip
        // is drawn lands on x with translationX 200, and translationY 360 centers the arrow on y.
        setTranslationX(mMirror ? x : x - w);
        setTranslationY(y - h / 2);
        parent.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        // Only a bubble that is still attached is removed and reported, so a second dismiss does
        // nothing; the listener must be set by then.
        if (parent != null) {
            parent.removeView(this);
            mListener.onDismiss();
        }
    }

    private void updatePadding() {
        int h = GameDeviceUtils.dip2px(8);
        int v = GameDeviceUtils.dip2px(6);
        // The side that holds the arrow gets mArrowSize extra padding, so the text does not
        // overlap the triangle.
        if (mMirror)
            setPadding(h + mArrowSize, v, h, v);
        else
            setPadding(h, v, h + mArrowSize, v);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float cy = h / 2f;
        mArrow.reset();
        if (mMirror) {
            mRect.set(mArrowSize, 0, w, h);
            mArrow.moveTo(0, cy);
            mArrow.lineTo(mArrowSize, cy - mArrowSize);
            // The arrow is a triangle with its tip on the view edge and a base twice mArrowSize
            // tall, set mArrowSize inward.
            mArrow.lineTo(mArrowSize, cy + mArrowSize);
        } else {
            mRect.set(0, 0, w - mArrowSize, h);
            mArrow.moveTo(w, cy);
            mArrow.lineTo(w - mArrowSize, cy - mArrowSize);
            mArrow.lineTo(w - mArrowSize, cy + mArrowSize);
        }
        mArrow.close();
        canvas.drawRoundRect(mRect, mRadius, mRadius, mPaint);
        canvas.drawPath(mArrow, mPaint);
        // The background is painted first and super.onDraw last, so the text sits on top of it.
        super.onDraw(canvas);
    }
}
