/*
 * Provides a draggable floating button, to be subclassed, that moves by view translation inside
 * mArea. When released it snaps to the left or right edge. After a delay, a main-looper handler
 * message slides it half off-screen and dims it. A touch that stays within the click slop brings
 * the button back fully on screen and calls onClick with its final position; a drag instead calls
 * moveToEdge and schedules the next hide. On API levels below 11, moves happen at once through
 * moveTo, and touches that start outside the button are ignored. A red dot can be drawn on the
 * side facing away from the edge, and enterStatus keeps a small state machine for show and hide
 * phases.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.tencent.mtt.game.base.utils.GameDeviceUtils;
import com.tencent.mtt.game.base.utils.GameStatUtils;

public abstract class HoverButton extends FrameLayout
{
    /**
     * Static and overwritten by every constructor, so the scale of the last button created applies
     * to all instances. It affects the click slop and the red dot offsets.
     */
    private static float scale = 1.0f;
    private final float minScale = 1.0f;
    private final float maxScale = 1.0f;

    private final float hiddenAlpha = 0.5f;

    /**
     * Pixels per second, because the velocity is computed with units of 1000.
     */
    private final int flingVelocity = 1300;
    /**
     * Compared with the squared travel distance times scale squared. At scale 1, a release within
     * about 15 px of the down point is a click; at scale 2 the limit is about 30 px.
     */
    private final int clickSlop = 225;
    /**
     * Bounds the translation is kept within, set by setArea. It is empty until setArea is called.
     */
    protected Rect mArea = new Rect();
    private VelocityTracker velocityTracker;
    private int lastX;
    private int lastY;
    private int downX;
    private int downY;
    /**
     * Snapped y positions stay this many pixels away from the top and bottom of mArea.
     */
    private float edgeMargin = 25f;

    protected final long MOV_FROM_EDGE_HIDE_DELAY = 200;
    protected final long MOV_TO_EDGE_HIDE_DELAY = 400;

    /**
     * showRedDot and updateDotPosition write these, and onDraw reads them after postInvalidate.
     */
    private volatile float redDotX;
    private volatile float redDotY;
    private volatile boolean redDotVisible;
    /**
     * Changes only through enterStatus.
     */
    private ButtonState state = ButtonState.INIT;

    private Paint dotPaint = new Paint();

    /**
     * While true, move events are consumed but the button does not move.
     */
    protected boolean mIsFrozen;
    protected Handler mHandler;

    public HoverButton(Context context, float sysScale)
    {
        super(context);
        scale = sysScale;

        // Runs on the main looper; message code 1 triggers hideAtEdge.
        mHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                if (msg.what == 1)
                {
                    hideAtEdge();
                }
            }
        };
    }

    protected void delayHide(long millis)
    {
        // Each call queues another message, and cancleDelayHide removes every pending one.
        Message msg = mHandler.obtainMessage(1);
        msg.what = 1;
        mHandler.sendMessageDelayed(msg, millis);
    }

    protected void cancleDelayHide()
    {
        mHandler.removeMessages(1);
    }

    protected void hideAtEdge()
    {
        // Half-hidden x positions are -width/2 and mArea.right - width/2. The button returns early
        // when it is already there, so repeated messages do not restart the slide.
        int pointx = (int) ViewCompat.getTranslationX(HoverButton.this);
        int pointy = (int) ViewCompat.getTranslationY(HoverButton.this);
        if (getParent() == null)
        {
            return;
        } else
        {
            if (pointx == -getWidth() / 2 || pointx == mArea.right - getWidth() / 2)
            {
                return;
            }

            // The side is chosen by the midpoint of mArea. With right 1080 and width 100, x 980
            // slides to 1030, leaving half the button visible. Alpha drops to 0.5 at once, not at
            // the end of the slide.
            if (pointx > mArea.right / 2)
            {
                if (GameDeviceUtils.getSdkVersion() >= 11)
                    animate().translationY(pointy).translationX(mArea.right - getWidth() / 2).setDuration(400).setInterpolator(new DecelerateInterpolator()).start();
                else
                    moveTo(mArea.right - getWidth() / 2, pointy);
            } else
            {
                if (GameDeviceUtils.getSdkVersion() >= 11)
                    animate().translationY(pointy).translationX(-getWidth() / 2).setDuration(400).setInterpolator(new DecelerateInterpolator()).start();
                else
                    moveTo(-getWidth() / 2, pointy);
            }
            ViewCompat.setAlpha(HoverButton.this, hiddenAlpha);
        }
    }

    /**
     * The position the button ends at after leaving the hidden state, and how long to wait before
     * it gets there.
     */
    class EdgeTarget
    {
        public int x = 0;
        public int y = 0;

        public long delay = 0;

    }

    protected EdgeTarget showFromEdgeHide(boolean animation)
    {
        int pointx = (int) ViewCompat.getTranslationX(HoverButton.this);
        int pointy = (int) ViewCompat.getTranslationY(HoverButton.this);
        EdgeTarget et = new EdgeTarget();
        et.x = pointx;
        et.y = pointy;
        // Uses the layout-params width. Past the right limit (980 for right 1080 and width 100) or
        // below 0, the button is partly hidden and slides back over 200 ms. Otherwise it jumps to
        // the nearer edge.
        if (pointx > mArea.right - getLayoutParams().width)
        {
            if (GameDeviceUtils.getSdkVersion() >= 11 && animation)
            {
                animate().translationY(pointy).translationX(mArea.right - getLayoutParams().width).setDuration(200).setInterpolator(new AccelerateInterpolator()).start();
                // The delay matches the animation duration, so onClick fires when the button has
                // arrived.
                et.delay = 200;
            } else
            {
                moveTo(mArea.right - getLayoutParams().width, pointy);
            }
            et.x = mArea.right - getLayoutParams().width;
            et.y = pointy;
        } else if (pointx < 0)
        {
            if (GameDeviceUtils.getSdkVersion() >= 11 && animation)
            {
                animate().translationY(pointy).translationX(0).setDuration(200).setInterpolator(new AccelerateInterpolator()).start();
                et.delay = 200;
            } else
                moveTo(0, pointy);
            et.x = 0;
            et.y = pointy;
        } else
        {
            if (pointx < mArea.right / 2)
            {
                moveTo(0, pointy);
                et.x = 0;
                et.y = pointy;
            } else
            {
                moveTo(mArea.right - getLayoutParams().width, pointy);
                et.x = mArea.right - getLayoutParams().width;
                et.y = pointy;
            }
        }
        return et;
    }

    /*抬起时显示*/
    protected void willClick()
    {
        int pointx = (int) ViewCompat.getTranslationX(HoverButton.this);
        int pointy = (int) ViewCompat.getTranslationY(HoverButton.this);
        showRedDot(false);
        ViewCompat.setAlpha(HoverButton.this, 1.0f);
        // The delay is 0 when no animation ran, so onClick fires at once; otherwise it is posted
        // after the slide.
        final EdgeTarget target = showFromEdgeHide(true);
        if (target != null)
        {
            if (target.delay == 0)
            {
                onClick(target.x, target.y);
            } else
            {
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onClick(target.x, target.y);
                    }
                }, target.delay);
            }
        }
    }

    // 设置region
    public void setArea(int rectLeft, int rectTop, int width, int height)
    {
        mArea.left = rectLeft;
        mArea.top = rectTop;
        // Width and height are turned into right and bottom by adding them to left and top.
        mArea.right = rectLeft + width;
        mArea.bottom = rectTop + height;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Alpha is reset and the subclass restores its position; the first auto-hide is scheduled
        // 3 s after attach.
        ViewCompat.setAlpha(HoverButton.this, 1.0f);
        restorePosition();
        delayHide(3000);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Passes the current translation to the subclass hook before the tracker is released.
        savePosition((int) ViewCompat.getTranslationX(HoverButton.this), (int) ViewCompat.getTranslationY(HoverButton.this));
        if (velocityTracker != null)
        {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Used only below API 11, to remember whether the down event landed on the button.
     */
    boolean touchStarted = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_UP:
            {
                if (GameDeviceUtils.getSdkVersion() < 11)
                {
                    if (!touchStarted)
                        return false;
                }
                if (velocityTracker != null)
                {
                    velocityTracker.addMovement(event);
                    // Velocity must be computed here, before moveToEdge reads it.
                    velocityTracker.computeCurrentVelocity(1000);
                }
                ViewCompat.setAlpha(HoverButton.this, 1.0f);
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                int deltaX = downX - lastX;
                int deltaY = downY - lastY;
                // Raw screen coordinates are used, so the button's own movement does not distort
                // the distance.
                if (deltaX * deltaX + deltaY * deltaY < clickSlop * scale * scale)
                {
                    willClick();
                    GameStatUtils.doUserBehaviorStat("ASCD02");
                    return true;
                }
                GameStatUtils.doUserBehaviorStat("ASCD04");
                moveToEdge();
                delayHide(1000);
            }
            break;
            case MotionEvent.ACTION_DOWN:
            {
                cancleDelayHide();
                if (GameDeviceUtils.getSdkVersion() < 11)
                {
                    // Below API 11, the down event counts only inside the translated rectangle of
                    // the button.
                    if (event.getX() > ViewCompat.getTranslationX(HoverButton.this)
                            && event.getX() < ViewCompat.getTranslationX(HoverButton.this)
                            + getWidth()
                            && event.getY() > ViewCompat.getTranslationY(HoverButton.this)
                            && event.getY() < ViewCompat.getTranslationY(HoverButton.this)
                            + getHeight())
                    {
                        touchStarted = true;
                    } else
                    {
                        touchStarted = false;
                        return false;
                    }
                }

                // Any tracker left from an earlier gesture is recycled before a new one is
                // obtained.
                if (velocityTracker != null)
                {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                lastX = downX = (int) event.getRawX();
                lastY = downY = (int) event.getRawY();
                ViewCompat.setAlpha(HoverButton.this, 1.0f);
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
                if (GameDeviceUtils.getSdkVersion() < 11)
                {
                    if (!touchStarted)
                        return false;
                }
                if (mIsFrozen)
                {
                    return true;
                }
                if (velocityTracker != null)
                    velocityTracker.addMovement(event);
                int curX = (int) event.getRawX();
                int curY = (int) event.getRawY();

                // Moves by the raw change since the last event; moveTo clamps the result.
                moveTo((int) ViewCompat.getTranslationX(HoverButton.this) + (curX - lastX), (int) ViewCompat.getTranslationY(HoverButton.this) + (curY - lastY));
                lastX = curX;
                lastY = curY;
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            {
                // A cancelled drag still snaps to the edge and hides later, but never clicks.
                moveToEdge();
                delayHide(1000);
            }
            break;
        }
        // super.dispatchTouchEvent is never called, so children of this layout receive no touch
        // events.
        return true;
    }

    /**
     * 移动到Rect边缘
     */
    protected void moveToEdge()
    {
        int xVelocity = 0;
        int yVelocity = 0;
        int v = 0;
        if (velocityTracker != null)
        {
            xVelocity = (int) velocityTracker.getXVelocity();
            yVelocity = (int) velocityTracker.getYVelocity();
            // Speed from the tracker, or 0 when there is none, so a slow or untracked release
            // takes the nearest-edge branch.
            v = (int) Math.sqrt(xVelocity * xVelocity + yVelocity * yVelocity);
        }
        int px = (int) ViewCompat.getTranslationX(HoverButton.this);
        int py = (int) ViewCompat.getTranslationY(HoverButton.this);
        int targetX = px;
        int targetY = py;

        // check the fling action-- direction to choose target
        if (v > flingVelocity)
        {
            if (xVelocity == 0)
            {
                if (yVelocity > 0)
                {
                    targetY = mArea.bottom - getHeight();
                } else
                {
                    targetY = mArea.top;
                }
            } else if (yVelocity == 0)
            {
                if (xVelocity > 0)
                {
                    targetX = mArea.right - getWidth();
                } else
                {
                    targetX = mArea.left;
                }
            } else
            {
                int a;
                int b;
                if (xVelocity > 0)
                    a = mArea.right - px;
                else
                    a = px - mArea.left;
                if (yVelocity > 0)
                    b = mArea.bottom - getHeight() - py;
                else
                    b = py - mArea.top;
                // bp is the horizontal distance covered while travelling b vertically. For px 100,
                // py 500, area 1080x1920, height 100 and velocity (2000, 1000): a=980, b=1320,
                // bp=2640>a, so the side edge is hit first and y becomes 500+490=990.
                int bp = Math.abs((int) (b * ((float) xVelocity / yVelocity)));
                int ap = Math.abs((int) (a * ((float) yVelocity / xVelocity)));
                boolean flag = bp > a;
                if (flag)
                {
                    if (xVelocity > 0)
                        targetX = mArea.right - getWidth();
                    else
                        targetX = mArea.left;
                    if (yVelocity > 0)
                        targetY = py + ap;
                    else
                        targetY = py - ap;
                } else
                {
                    if (xVelocity > 0)
                        targetX = px + bp;
                    else
                        targetX = px - bp;
                    if (yVelocity > 0)
                        targetY = mArea.bottom - getHeight();
                    else
                        targetY = mArea.top;
                }
            }
        } else
        {
            // minV is the distance to the nearer side, minH the distance to the nearer top or
            // bottom. The button goes to whichever of the two is closer.
            int minV = Math.min(px - mArea.left, mArea.right - getWidth() - px);
            int minH = Math.min(py - mArea.top, mArea.bottom - getHeight() - py);
            if (minV > minH)
            {
                if (py - mArea.top < mArea.bottom - getHeight() - py)
                    targetY = mArea.top;
                else
                    targetY = mArea.bottom - getHeight();
            } else
            {
                if (px - mArea.left < mArea.right - getWidth() - px)
                    targetX = mArea.left;
                else
                    targetX = mArea.right - getWidth();
            }
        }
        // Whatever was chosen above, x ends at the left or right edge based on the button's
        // center, so the earlier logic only decides y.
        int centerX = targetX + getWidth() / 2;
        if (centerX > (mArea.right + mArea.left) / 2)
            targetX = mArea.right - getWidth();
        else
            targetX = mArea.left;

        // With top 0, bottom 1920 and width 100, y is clamped to the range 25 to 1795; the lower
        // limit subtracts the width.
        if (targetY < (int) (mArea.top + edgeMargin))
        {
            targetY = (int) (mArea.top + edgeMargin);
        } else if (targetY > (int) (mArea.bottom - edgeMargin - getWidth()))
        {
            targetY = (int) (mArea.bottom - edgeMargin - getWidth());
        }

        if (GameDeviceUtils.getSdkVersion() >= 11)
            animate().translationY(targetY).translationX(targetX).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
        else
            moveTo(targetX, targetY);
        // The dot moves to match the target at once, not after the animation.
        updateDotPosition(targetX);
    }

    /**
     * An empty hook, called with the translation on detach; restorePosition is called on attach.
     */
    protected void savePosition(int x, int y)
    {

    }

    protected void restorePosition()
    {

    }

    protected abstract void onClick(int x, int y);

    protected void moveTo(int x, int y)
    {
        int vw = getWidth();
        int vh = getHeight();
        // Before layout, getWidth() and getHeight() are 0, so the layout-params size is used
        // instead.
        vw = vw <= 0 ? (getLayoutParams() != null ? getLayoutParams().width : 0) : vw;
        vh = vh <= 0 ? (getLayoutParams() != null ? getLayoutParams().height : 0) : vh;

        // x may go half a width past either side: with left 0, width 100 and right 1080, it is
        // clamped to the range -50 to 1030. y stays fully inside.
        if (x < mArea.left - vw / 2)
        {
            x = mArea.left - vw / 2;
        } else if (x + vw > mArea.right + vw / 2)
        {
            x = mArea.right - vw / 2;
        }
        if (y < mArea.top)
        {
            y = mArea.top;
        } else if (y + vh > mArea.bottom)
        {
            y = mArea.bottom - vh;
        }
        ViewCompat.setTranslationX(HoverButton.this, x);
        ViewCompat.setTranslationY(HoverButton.this, y);
    }

    public void showRedDot(boolean visible)
    {
        redDotVisible = visible;
        if (visible)
        {
            // The dot sits near the left (5) when the button is on the right half, otherwise at
            // 35, with both scaled. The current translation decides this here.
            if (ViewCompat.getTranslationX(HoverButton.this) > mArea.width() / 2)
            {
                redDotX = 5 * scale;
                redDotY = 6 * scale;
            } else
            {
                redDotX = 35 * scale;
                redDotY = 6 * scale;
            }
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (redDotVisible)
        {
            dotPaint.setColor(Color.RED);
            dotPaint.setAntiAlias(true);
            canvas.drawCircle(redDotX, redDotY, GameDeviceUtils.dip2px(3), dotPaint);
        }
    }

    private void updateDotPosition(int x)
    {
        if (x > mArea.width() / 2)
        {
            redDotX = 5 * scale;
            redDotY = 6 * scale;
        } else
        {
            redDotX = 35 * scale;
            redDotY = 6 * scale;
        }
        postInvalidate();
    }

    /**
     * Allowed moves are INIT from any state, HID to SHOWING, INIT or SHOWING to SHOWN, SHOWN to
     * HIDING and HIDING to HID. Any other request returns false and leaves state unchanged.
     */
    public boolean enterStatus(ButtonState stat)
    {
        switch (stat)
        {
            case INIT:
            {
                state = stat;
                return true;
            }
            case SHOWING:
            {
                if (state == ButtonState.HID)
                {
                    state = stat;
                    return true;
                }
            }
            break;
            case SHOWN:
            {
                if (state == ButtonState.INIT || state == ButtonState.SHOWING)
                {
                    state = stat;
                    return true;
                }
            }
            break;
            case HIDING:
            {
                if (state == ButtonState.SHOWN)
                {
                    state = stat;
                    return true;
                }
            }
            break;
            case HID:
            {
                if (state == ButtonState.HIDING)
                {
                    state = stat;
                    return true;
                }
            }
            break;
        }
        return false;

    }

    public void setFreeze(boolean freeze)
    {
        if (freeze)
        {
            mIsFrozen = true;
            // Posted to the main-thread handler, so the snap runs on a later pass, after mIsFrozen
            // is already set.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    moveToEdge();
                }
            });
        } else
        {
            mIsFrozen = false;
        }
    }

    private enum ButtonState
    {
        INIT,
        SHOWN,
        HIDING,
        HID,
        SHOWING;
    }

}
