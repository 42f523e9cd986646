/*
 * Draws a two-part coupon background into a cached bitmap and paints it behind a vertical type
 * label. The constructor loads colors and sizes from resources and adds the label as a narrow
 * child. setType and setIsSelected change the left and right fill colors. They and onSizeChanged
 * drop the cached drawable, so onDraw rebuilds it through createBgDrawable at the current size.
 * The bitmap holds a left block, a bordered right block, and two round notches cut at the top and
 * bottom of the line where the blocks meet.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.mtt.game.base.utils.GameResUtils;
import com.tencent.mtt.game.internal.gameservice.resource.R;

/**
 * 代金券背景View
 */
public class CouponBgView extends FrameLayout {

    public static final int TYPE_GENEREAL = 0;
    public static final int TYPE_DEDICATED = 1;
    public static final int TYPE_MULTIPLE = 2;
    public String[] mTypeText = {"通用卷","多用劵","专用劵"};

    //背景类型，分通用、多用、专用3种
    public int mType = TYPE_GENEREAL;

    //外框边框线粗
    public int mLineWidth = 1;
    //左边区域背景色，不同类型颜色不一样
    public int mLeftBgColor;
    //右边区域背景色，根据选中状况会有区别
    public int mRightBgColor;
    //左边区域的宽度，把View分成 左右 2个区域
    public int mLeftWidth;
    //圆半径
    public int mCircleR;

    /**
     * Shared by every drawing step in createBgDrawable; its style, color, stroke width and
     * transfer mode are set before each shape, so the order of those setters matters.
     */
    public Paint mPaint;
    public Rect mRect;
    /**
     * CLEAR transfer mode, put into mPaint only while the notches are punched out.
     */
    public PorterDuffXfermode mXFerMode;
    /**
     * Cached background; null means onDraw must rebuild it before painting.
     */
    public Drawable mBackGround;

    public int mSelectColor;
    public int mNormalColor;

    public boolean mIsSelect;

    public TextView mTitle;

    public CouponBgView(Context context) {
        super(context);

        setBackgroundColor(Color.TRANSPARENT);

        mLeftBgColor = GameResUtils.getColor(R.color.game_coupon_general_text_color);
        mRightBgColor = GameResUtils.getColor(R.color.game_coupon_normal_bg_color);
        mLeftWidth = GameResUtils.getDimensionPixelSize(R.dimen.game_coupon_title_width);
        mCircleR = GameResUtils.getDimensionPixelSize(R.dimen.game_coupon_round_size);

        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, GameResUtils.getDimensionPixelSize(R.dimen.game_coupon_title_text_size));
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setSingleLine(false);
        mTitle.setText(mTypeText[TYPE_GENEREAL]);
        // The label is one glyph wide plus 2 px, so with single-line mode off its text wraps into
        // a vertical column. The margin centers that column in the left area: a 40 px left area
        // and a 14 px label give a 13 px margin.
        int titleWidth = (int) mTitle.getPaint().measureText("\u9f49")+2;
        LayoutParams params = new LayoutParams(titleWidth, LayoutParams.MATCH_PARENT);
        params.leftMargin = (mLeftWidth - titleWidth)/2;
        addView(mTitle, params);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mRect = new Rect();

        mXFerMode = new PorterDuffXfermode(Mode.CLEAR);

        mSelectColor = GameResUtils.getColor(R.color.game_coupon_select_bg_color);
        mNormalColor = GameResUtils.getColor(R.color.game_coupon_normal_bg_color);
    }

    public void setIsSelected(boolean selected) {
        this.mIsSelect = selected;
        mRightBgColor = mIsSelect ? mSelectColor : mNormalColor;
        mBackGround = null;
        this.invalidate();
    }

    /**
     * A known type sets the left color and label. Any other value keeps the previous color and
     * text but is still stored in mType, and the cached bitmap is dropped in every case.
     */
    public void setType(int type) {
        if (type == TYPE_GENEREAL) {
            mLeftBgColor = GameResUtils.getColor(R.color.game_coupon_general_text_color);
            mTitle.setText(mTypeText[0]);
        }
        else if (type == TYPE_MULTIPLE) {
            mLeftBgColor = GameResUtils.getColor(R.color.game_coupon_mutiple_text_color);
            mTitle.setText(mTypeText[1]);
        }
        else if(type == TYPE_DEDICATED) {
            mLeftBgColor = GameResUtils.getColor(R.color.game_coupon_dedicate_text_color);
            mTitle.setText(mTypeText[2]);
        }
        mBackGround = null;
        this.mType = type;
        CouponBgView.this.invalidate();
    }

    /**
     * Returns a drawable at the current view size, or null when no bitmap can be made. For
     * example, before layout the width or height is zero and createBitmap throws; the catch
     * swallows that, and onDraw tries again on the next draw.
     */
    public Drawable createBgDrawable() {
       Drawable drawable = null;
       final int height = getHeight();
       final int width = getWidth();
       Bitmap bitmap = null;
       try {
           bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
           if (bitmap != null) {
               Canvas canvas = new Canvas(bitmap);

               //画左边实心背景
               mPaint.setColor(mLeftBgColor);
               mPaint.setStyle(Style.FILL);
               mRect.set(0, 0, mLeftWidth, height);
               canvas.drawRect(mRect, mPaint);

               //画右边实心背景
               mPaint.setColor(mRightBgColor);
               mPaint.setStyle(Style.FILL);
               mRect.set(mLeftWidth, 0, width, height);
               canvas.drawRect(mRect, mPaint);

               //画右边矩形边框
               mPaint.setColor(mLeftBgColor);
               mPaint.setStyle(Style.STROKE);
               mPaint.setStrokeWidth(mLineWidth);
               mRect.set(mLeftWidth, 0, width, height);
               // The right rectangle is stroked in the left color, so its border matches the left
               // block.
               canvas.drawRect(mRect, mPaint);

               //画上面的半圆实心背景，目的是清除部分矩形边框和背景
               mPaint.setColor(mRightBgColor);
               mPaint.setStyle(Style.FILL);
               mPaint.setXfermode(mXFerMode);
               // In CLEAR mode the circle makes its pixels transparent whatever the paint color,
               // cutting a notch on the left/right boundary. The center sits half a radius above
               // the top edge: with mCircleR 10 it is at y -5, so the cut reaches 5 px into the
               // view.
               canvas.drawCircle(mLeftWidth, -mCircleR/2, mCircleR, mPaint);
               // Reset so the outline below draws normally instead of clearing.
               mPaint.setXfermode(null);
               //画上面半圆边框
               mPaint.setColor(mLeftBgColor);
               mPaint.setStyle(Style.STROKE);
               mPaint.setStrokeWidth(mLineWidth);
               canvas.drawCircle(mLeftWidth, -mCircleR/2, mCircleR, mPaint);

               //画下面的半圆实心背景，目的是清除部分矩形边框和背景
               mPaint.setColor(mRightBgColor);
               mPaint.setStyle(Style.FILL);
               mPaint.setXfermode(mXFerMode);
               // Mirror of the top notch, with the center half a radius below the bottom edge.
               canvas.drawCircle(mLeftWidth, height+mCircleR/2, mCircleR, mPaint);
               mPaint.setXfermode(null);
               //画下面半圆边框
               mPaint.setColor(mLeftBgColor);
               mPaint.setStyle(Style.STROKE);
               // The stroke width is still mLineWidth from the top outline.
               canvas.drawCircle(mLeftWidth, height+mCircleR/2, mCircleR, mPaint);

           }
       } catch (Throwable e) {
       }
       // If drawing throws after the bitmap exists, the partly drawn bitmap is still wrapped and
       // returned.
       if (bitmap != null) {
           drawable = new BitmapDrawable(bitmap);
       }
       return drawable;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The cached bitmap has the old size, so it is dropped and rebuilt at the new size.
        mBackGround = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Built lazily because the size is only known once the view is laid out; it is cached
        // until a setter or a new size clears it.
        if (mBackGround == null) {
            mBackGround = createBgDrawable();
        }
        if (mBackGround != null) {
            mBackGround.setBounds(0, 0, getWidth(), getHeight());
            mBackGround.draw(canvas);
        }
    }

}
