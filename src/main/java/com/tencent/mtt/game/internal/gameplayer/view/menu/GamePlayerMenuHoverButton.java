/*
 * Shows a draggable floating button that follows the finger, settles against the left or right
 * side of the controller's available area, can slide past that side into a faded hidden state, and
 * draws a red dot over itself. A main-looper Handler serialises the state machine: init posts a
 * reset that ends in SHOWN, hide and show act only from SHOWN and HIDDEN, and on SDK 11+ the end
 * of each view animation posts the message that completes HIDING, SHOWING or MOVING.
 * dispatchTouchEvent tracks raw coordinates and velocity, turns a short press into a click and
 * otherwise hands off to doMoveToEdge. All bounds come from controller.getAvailableArea(), which
 * setAvailableArea writes into, so it must be set before init.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.tencent.mtt.game.base.utils.GameDeviceUtils;

/**
 * 游戏中心悬浮按钮, 小红点是绘制上去的
 */
public class GamePlayerMenuHoverButton extends FrameLayout
{
    public static final String TAG = "GamePlayerMenuHoverButton";

    // Views
    /** 主按钮尺寸 */
    private int buttonSize = GameDeviceUtils.dip2px(43);
    /** 隐藏时的溢出尺寸 */
    private int overflowSpace = GameDeviceUtils.dip2px(43);
    /** 自动对齐时距离上下的距离 */
    private int keepTopSpace = GameDeviceUtils.dip2px(50);
    /** 重置时的Y坐标 */
    private int defaultTop = GameDeviceUtils.dip2px(100);
    // Alphas
    /** 默认透明度(悬浮状态) */
    float idleAlpha = 0.8f;
    /** PRESS状态透明度 */
    float pressedAlpha = 1.0f;
    /** 半隐藏的透明度 */
    float edgeAlpha = 0.5f;
    // Duration
    protected final long HIDING_AT_EDGE_DURATION = 400;
    // Touches
    /** 点击判定阈值 */
    int touchSlopSquared = GameDeviceUtils.dip2px(15) * GameDeviceUtils.dip2px(15);
    /** 自动对齐时的速度阈值(px/sec) */
    int flingThreshold = 1300;
    /**
     * The down position decides whether a gesture is a tap, and the last position gives the
     * per-event drag delta; both are raw screen pixels so they stay valid while the view itself
     * moves under the finger.
     */
    int downRawX;
    int downRawY;
    int lastRawX;
    int lastRawY;
    VelocityTracker velocityTracker;
    /**
     * Set and consulted only on SDK below 11.
     */
    boolean touchInside; // 推断UP/MOVE事件是否是在View上

    // 画笔
    private Paint paint = new Paint();
    // 是否显示小红点
    private volatile boolean redDotVisible;
    // 小红点 圆心 相对主按钮的X,Y
    private volatile float redDotX, redDotY;
    // 事件
    private OnClickListener clickListener;
    private OnMenuStateChangedListener stateListener;
    Handler handler;
    /** 可更改的状态 */
    GamePlayerMenuController.STATE state = GamePlayerMenuController.STATE.NONE;
    /** 是否锁定不动 */
    volatile boolean frozen;
    /** 下次移动完成后是否需要点击 */
    volatile boolean pendingClick;
    /** 数据控制器 */
    private GamePlayerMenuController controller;

    public GamePlayerMenuHoverButton(Activity activity,
            GamePlayerMenuController controller)
    {
        super(activity);
        this.controller = controller;

        // Bound to the main looper so every message runs on the UI thread, whoever posts it: 1
        // starts hiding, 2 starts showing, 3 resets position, 4 clicks, 11 finishes hiding, 12
        // finishes showing or moving.
        handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                case 11:
                    setState(GamePlayerMenuController.STATE.HIDDEN);
                    break;
                case 12:
                    setState(GamePlayerMenuController.STATE.SHOWN);
                    // A click deferred by a tap during a drag fires only once the settle has
                    // reached SHOWN, and the flag is then cleared.
                    if (pendingClick)
                    {
                        handler.sendEmptyMessage(4);
                        pendingClick = false;
                    }
                    break;
                case 1:
                    setState(GamePlayerMenuController.STATE.HIDING);
                    doHideAtEdge();
                    break;
                case 2:
                    setState(GamePlayerMenuController.STATE.SHOWING);
                    doShowFromEdgeHide();
                    break;
                case 3:
                    setState(GamePlayerMenuController.STATE.NONE);
                    doInit();
                    // The reset has no animation, so SHOWN follows straight after positioning.
                    handler.sendEmptyMessage(12);
                    break;
                case 4:
                    doOnClick(GamePlayerMenuHoverButton.this);
                    break;
                }
                super.handleMessage(msg);
            }
        };

        // 动画结束后根据当前状态更新状态
        if (GameDeviceUtils.getSdkVersion() >= 11)
        {
            // One listener on the view's property animator serves every animate() call here, so
            // the state current at animation end picks the completion message; NONE, SHOWN and
            // HIDDEN post nothing.
            animate().setListener(new Animator.AnimatorListener()
            {

                @Override
                public void onAnimationStart(Animator animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    switch (state)
                    {
                    case HIDING:
                        handler.sendEmptyMessage(11);
                        break;
                    case SHOWING:
                        handler.sendEmptyMessage(12);
                        break;
                    // A settle after dragging also ends in SHOWN, which is where a pending click
                    // fires.
                    case MOVING:
                        handler.sendEmptyMessage(12);
                        break;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                }
            });
        }
    }

    /**
     * 初始化, 以便正确定位
     */
    public void init()
    {
        // Can be called off the UI thread; the positioning itself runs on the main looper.
        handler.sendEmptyMessage(3);
    }

    /**
     * 隐藏在边缘
     */
    public void hide()
    {
        // Requests in any other state, including mid-animation, are dropped rather than queued.
        if (state == GamePlayerMenuController.STATE.SHOWN)
            handler.sendEmptyMessage(1);
    }

    /**
     * 显现
     */
    public void show()
    {
        if (state == GamePlayerMenuController.STATE.HIDDEN)
            handler.sendEmptyMessage(2);
    }

    /** 冻结 */
    public void freeze(boolean freeze)
    {
        // While frozen, moves are consumed without moving the button, but release still runs: a
        // short press clicks and a longer one still calls doMoveToEdge.
        frozen = freeze;
    }

    /** 是否显示小红点 */
    public void showRedDot(boolean show)
    {
        redDotVisible = show;
        // postInvalidate lets this be called off the UI thread.
        postInvalidate();
    }

    // -------- PRIVATE --------
    void setState(GamePlayerMenuController.STATE state)
    {
        // The listener fires only on a real transition, with old and new state.
        if (this.state != state)
        {
            GamePlayerMenuController.STATE oldState = this.state;
            this.state = state;
            if (stateListener != null)
                stateListener.onStateChanged(oldState, state);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Overriding dispatch means children never receive touches, and apart from the
        // SDK-below-11 misses every event is consumed.
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            // 判断down是否在控件上，在的话才处理事件
            if (GameDeviceUtils.getSdkVersion() < 11)
            {
                // The press is accepted only inside the box from the translation offsets to offset
                // plus size; a miss returns false, and touchInside makes the rest of that gesture
                // return false too.
                if (event.getX() > ViewCompat.getTranslationX(this)
                        && event.getX() < (ViewCompat.getTranslationX(this)
                                + getWidth())
                        && event.getY() > ViewCompat.getTranslationY(this)
                        && event.getY() < (ViewCompat.getTranslationY(this)
                                + getHeight()))
                {
                    touchInside = true;
                }
                else
                {
                    touchInside = false;
                    return false;
                }
            }

            // handle active
            if (velocityTracker != null)
            {
                // A tracker left from an earlier gesture is recycled before a new one is obtained.
                velocityTracker.recycle();
                velocityTracker = null;
            }
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(event);
            downRawX = lastRawX = (int) event.getRawX();
            downRawY = lastRawY = (int) event.getRawY();
            ViewCompat.setAlpha(GamePlayerMenuHoverButton.this, pressedAlpha);
            break;
        case MotionEvent.ACTION_MOVE:
            if (GameDeviceUtils.getSdkVersion() < 11 && !touchInside)
            {
                return false;
            }
            // Frozen moves return before lastRaw is updated, so motion made while frozen is
            // applied in one step at the first move after unfreezing within the same gesture.
            if (frozen)
                return true;
            if (velocityTracker != null)
                velocityTracker.addMovement(event);
            int rawX, rawY;
            rawX = (int) event.getRawX();
            rawY = (int) event.getRawY();
            int viewX = (int) ViewCompat.getTranslationX(this);
            int viewY = (int) ViewCompat.getTranslationY(this);
            // New position is the current translation plus the finger's travel since the previous
            // event; doMoveTo then clamps it.
            int newViewX = viewX + (rawX - lastRawX);
            int newViewY = viewY + (rawY - lastRawY);
            // MOVING is entered only on real displacement, so a press without motion keeps SHOWN
            // or HIDDEN and can still click on release.
            if (newViewX - viewX != 0 || newViewY - viewY != 0)
            {
                setState(GamePlayerMenuController.STATE.MOVING);
                doMoveTo(newViewX, newViewY);
            }
            lastRawX = rawX;
            lastRawY = rawY;

            break;
        case MotionEvent.ACTION_UP:
            if (GameDeviceUtils.getSdkVersion() < 11 && !touchInside)
            {
                return false;
            }

            if (velocityTracker != null)
            {
                velocityTracker.addMovement(event);
                // A unit of 1000 gives pixels per second, matching flingThreshold.
                velocityTracker.computeCurrentVelocity(1000);
            }
            ViewCompat.setAlpha(GamePlayerMenuHoverButton.this, idleAlpha);

            int cancelX = (int) event.getRawX();
            int cancelY = (int) event.getRawY();
            lastRawX = cancelX;
            lastRawY = cancelY;
            // Squared distance is compared with the squared slop to avoid a square root; e.g. a 20
            // px by 10 px drift gives 500, a tap when the slop is 30 px (900).
            int stopSlop = (downRawX - cancelX) * (downRawX - cancelX)
                    + (downRawY - cancelY) * (downRawY - cancelY);
            // A tap in SHOWN or HIDDEN clicks at once, a tap after the button began moving settles
            // first with a pending click, and in SHOWING, HIDING or NONE the tap is swallowed.
            if (stopSlop < touchSlopSquared)
            {
                // make a click when move is considered to be stopped
                if (state == GamePlayerMenuController.STATE.SHOWN || state == GamePlayerMenuController.STATE.HIDDEN)
                {
                    // click
                    doOnClick(GamePlayerMenuHoverButton.this);
                }
                else if (state == GamePlayerMenuController.STATE.MOVING)
                {
                    // allow click to occur after move is ceased
                    doMoveToEdge(true);
                }
                return true;
            }

            // handle move end
            doMoveToEdge(false);
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancelled drag ends like a released one, but never clicks.
            ViewCompat.setAlpha(GamePlayerMenuHoverButton.this, idleAlpha);
            if (state == GamePlayerMenuController.STATE.MOVING)
                doMoveToEdge(false);
            break;
        }
        return true;
    }

    /**
     * 根据上次的位置进行定位
     */
    protected void doInit()
    {
        int left, top;
        int savedX = controller.getX();
        int savedY = controller.getY();
        // A negative saved value on either axis puts the button at the right edge at defaultTop.
        if (savedX < 0 || savedY < 0)
        {
            // reset to default
            left = controller.getAvailableArea().right - buttonSize;
            top = defaultTop;
        }
        else
        {
            // layout using saved
            left = savedX > controller.getAvailableArea().centerX()
                    ? controller.getAvailableArea().right - buttonSize : 0;
            // Only the side of the saved X is kept, and a saved Y below the area's bottom falls
            // back to defaultTop; e.g. right 1080, buttonSize 86, savedX 700 gives left 994.
            top = savedY > controller.getAvailableArea().bottom ? defaultTop : savedY;
        }
        controller.onMove(left, top);
        doMoveTo(left, top);
    }

    /**
     * 移动到指定点
     *
     * @param x
     * @param y
     */
    protected void doMoveTo(int x, int y)
    {
        int translationX = x;
        // X may go overflowSpace past either side, which lets the button tuck into the edge; e.g.
        // left 0 and overflowSpace 86 turn x -200 into -86.
        if (x < controller.getAvailableArea().left - overflowSpace)
        {
            translationX = controller.getAvailableArea().left - overflowSpace;
        }
        else if (x
                + buttonSize > controller.getAvailableArea().right + overflowSpace)
        {
            translationX = controller.getAvailableArea().right - buttonSize
                    + overflowSpace;
        }

        int translationY = y;
        // Y has no overflow and stays fully between top and bottom minus buttonSize.
        if (y < controller.getAvailableArea().top)
        {
            translationY = controller.getAvailableArea().top;
        }
        else if (y
                + buttonSize > controller.getAvailableArea().bottom)
        {
            translationY = controller.getAvailableArea().bottom - buttonSize;
        }

        ViewCompat.setTranslationX(GamePlayerMenuHoverButton.this, translationX);
        ViewCompat.setTranslationY(GamePlayerMenuHoverButton.this, translationY);
    }

    /**
     * 移动到边缘
     */
    protected void doMoveToEdge(boolean click)
    {
        int velocity = 0;
        int xV = 0;
        int yV = 0;
        // Assigned on every settle, so a settle without click clears a click left pending by an
        // earlier one.
        this.pendingClick = click;
        if (velocityTracker != null)
        {
            xV = (int) velocityTracker.getXVelocity();
            yV = (int) velocityTracker.getYVelocity();
            // Speed is the magnitude of the release velocity in px/sec; without a tracker it stays
            // 0 and the slow path runs.
            velocity = (int) Math.sqrt(xV * xV + yV * yV);
        }

        int translationX = (int) ViewCompat.getTranslationX(this);
        int translationY = (int) ViewCompat.getTranslationY(this);
        // A fast release aims at the edge reached along the direction of travel: purely vertical
        // goes to top or bottom, purely horizontal to a side.
        if (velocity > flingThreshold)
        {
            // do auto adsorb
            if (xV == 0)
            {
                // 上下
                if (yV > 0)
                {
                    translationY = controller.getAvailableArea().bottom
                            - getHeight();
                }
                else
                {
                    translationY = controller.getAvailableArea().top;
                }
            }
            else if (yV == 0)
            {
                // 左右
                translationX = (xV > 0)
                        ? controller.getAvailableArea().right
                                - getWidth()
                        : controller.getAvailableArea().left;
            }
            else
            {
                // both target the closest edge
                int l1 = xV > 0
                        ? controller.getAvailableArea().right - translationX
                        : translationX - controller.getAvailableArea().left,
                        l2 = (int) Math
                                .abs((yV > 0
                                        ? controller.getAvailableArea().bottom - getHeight()
                                                - translationY
                                        : translationY - controller.getAvailableArea().top)
                                        * (xV / (float) yV)),
                        tempL2 = (int) Math.abs(l1 * (yV / (float) xV));
                // l1 is the horizontal distance to the side ahead, l2 the horizontal travel needed
                // to reach the top or bottom ahead (vertical gap times xV/yV), tempL2 the vertical
                // travel to reach that side; the edge needing less horizontal travel wins. E.g. l1
                // 200, vertical gap 300, xV 1000, yV 2000 gives l2 150, so the top or bottom edge
                // is taken.
                if (l2 > l1)
                {
                    // x尺子量到点
                    translationX = (xV > 0)
                            ? controller.getAvailableArea().right
                                    - getWidth()
                            : controller.getAvailableArea().left;
                    translationY += (yV > 0) ? tempL2 : -tempL2;
                }
                else
                {
                    // y尺子量到点
                    translationX += (xV > 0) ? l2 : -l2;
                    translationY = (yV > 0)
                            ? controller.getAvailableArea().bottom
                                    - getHeight()
                            : controller.getAvailableArea().top;
                }
            }
        }
        else
        {
            // adsorb to the nearest edge
            if (Math.min(translationX - controller.getAvailableArea().left,
                    controller.getAvailableArea().right - getWidth()
                            - translationX) > Math.min(
                                    translationY - controller.getAvailableArea().top,
                                    controller.getAvailableArea().bottom - getHeight()
                                            - translationY))
            {
                // Slow release: when both sides are farther than the nearer of top and bottom, Y
                // snaps to that nearer one; otherwise X snaps to the nearer side.
                translationY = translationY - controller.getAvailableArea().top < controller.getAvailableArea().bottom
                        - getHeight() - translationY
                                ? controller.getAvailableArea().top
                                : controller.getAvailableArea().bottom
                                        - getHeight();
            }
            else
            {
                translationX = translationX - controller.getAvailableArea().left < controller.getAvailableArea().right
                        - getWidth() - translationX ? controller.getAvailableArea().left : controller.getAvailableArea().right - getWidth();
            }
        }

        // Whatever the branches chose for X, it ends on the left or right edge by comparing the
        // button's centre with the area's midpoint; e.g. area 0..1080, width 86, X 400 gives
        // centre 443 < 540, so X becomes 0.
        translationX = translationX + getWidth() / 2 > (controller.getAvailableArea().right
                + controller.getAvailableArea().left) / 2
                        ? controller.getAvailableArea().right - getWidth()
                        : controller.getAvailableArea().left;
        // Y上下需要预留一段距离
        if (translationY < controller.getAvailableArea().top + keepTopSpace)
        {
            // E.g. top 0 with keepTopSpace 100 turns Y 30 into 100.
            translationY = controller.getAvailableArea().top + keepTopSpace;
        }
        else if (translationY > controller.getAvailableArea().bottom - keepTopSpace
                - buttonSize)
        {
            translationY = controller.getAvailableArea().bottom - keepTopSpace
                    - buttonSize;
        }

        if (GameDeviceUtils.getSdkVersion() >= 11)
        {
            // MOVING stays set through the 200 ms animation and the listener then turns it into
            // SHOWN; below SDK 11 the jump is immediate and message 12 does the same.
            animate().translationY(translationY).translationX(translationX)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
        else
        {
            doMoveTo(translationX, translationY);
            handler.sendEmptyMessage(12);
        }
    }

    /**
     * 隐藏在边缘
     */
    protected void doHideAtEdge()
    {
        int translationX = (int) ViewCompat.getTranslationX(this);
        int translationY = (int) ViewCompat.getTranslationY(this);
        // When detached it returns without moving, with the state already set to HIDING by the
        // handler.
        if (getParent() == null)
            return;
        ViewCompat.setAlpha(GamePlayerMenuHoverButton.this, edgeAlpha);
        // The button moves overflowSpace outward from its current spot, rightward when it sits
        // beyond half the area's right edge, otherwise leftward; the animated path skips
        // doMoveTo's clamp, while the SDK-below-11 path is clamped by it.
        int offsetX = overflowSpace;

        // 向右隐藏
        if (translationX > controller.getAvailableArea().right / 2)
        {
            if (GameDeviceUtils.getSdkVersion() >= 11)
            {
                animate().translationY(translationY)
                        .translationX(translationX + offsetX)
                        .setDuration(HIDING_AT_EDGE_DURATION)
                        .setInterpolator(new DecelerateInterpolator()).start();
            }
            else
            {
                doMoveTo(translationX + offsetX, translationY);
                handler.sendEmptyMessage(11);
            }
        }
        else
        { // 向左隐藏
            if (GameDeviceUtils.getSdkVersion() >= 11)
            {
                animate().translationY(translationY)
                        .translationX(translationX - offsetX)
                        .setDuration(HIDING_AT_EDGE_DURATION)
                        .setInterpolator(new DecelerateInterpolator()).start();
            }
            else
            {
                doMoveTo(translationX - offsetX, translationY);
                handler.sendEmptyMessage(11);
            }
        }
    }

    /**
     * 从边缘显现
     */
    protected void doShowFromEdgeHide()
    {
        int translationX = (int) ViewCompat.getTranslationX(this);
        int translationY = (int) ViewCompat.getTranslationY(this);
        // Uses the layout width set by setButtonSize. Past the right side it animates back, left
        // of 0 it animates to 0 in 200 ms, and when already inside it jumps to the nearer side
        // with no animation and posts SHOWN at once.
        if (translationX > controller.getAvailableArea().right - getLayoutParams().width)
        {
            if (GameDeviceUtils.getSdkVersion() >= 11)
            {
                animate().translationY(translationY)
                        .translationX(controller.getAvailableArea().right
                                - getLayoutParams().width)
                        .setDuration(HIDING_AT_EDGE_DURATION)
                        .setInterpolator(new AccelerateInterpolator()).start();
            }
            else
            {
                doMoveTo(controller.getAvailableArea().right
                        - getLayoutParams().width, translationY);
                handler.sendEmptyMessage(12);
            }
        }
        else if (translationX < 0)
        {
            if (GameDeviceUtils.getSdkVersion() >= 11)
            {
                animate().translationY(translationY).translationX(0)
                        .setDuration(200)
                        .setInterpolator(new AccelerateInterpolator()).start();
            }
            else
            {
                doMoveTo(0, translationY);
                handler.sendEmptyMessage(12);
            }
        }
        else if (translationX < controller.getAvailableArea().right / 2)
        {
            doMoveTo(0, translationY);
            handler.sendEmptyMessage(12);
        }
        else
        {
            doMoveTo(controller.getAvailableArea().right
                    - getLayoutParams().width, translationY);
            handler.sendEmptyMessage(12);
        }
        // Idle alpha is restored as the animation starts, not when it ends.
        ViewCompat.setAlpha(GamePlayerMenuHoverButton.this, idleAlpha);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The dot sits 14.6% of buttonSize in from the top and from the side facing the screen's
        // centre, left when the button is on the right half; e.g. buttonSize 86 gives y 12 and x
        // 12 or 73.
        if (redDotVisible)
        {
            if (ViewCompat.getTranslationX(
                    GamePlayerMenuHoverButton.this) > controller.getAvailableArea().width() / 2)
            {
                // 红点在左上
                redDotX = (int) (buttonSize * 0.146);
                redDotY = (int) (buttonSize * 0.146);
            }
            else
            {
                // 在右上
                redDotX = (int) (buttonSize - buttonSize * 0.146);
                redDotY = (int) (buttonSize * 0.146);
            }
            paint.setColor(Color.RED);
            paint.setAntiAlias(true);
            canvas.drawCircle(redDotX, redDotY,
                    GameDeviceUtils.dip2px(3), paint);
        }
    }

    /**
     * 点击响应
     */
    protected void doOnClick(View v)
    {
        // Every click, immediate or deferred, clears the red dot before notifying.
        showRedDot(false);
        if (clickListener != null)
            clickListener.onClick(v);
    }

    // ------- SETTERS --------

    public void setAvailableArea(int x, int y, int width, int height)
    {
        // Writes straight into the controller's rectangle, so every bound used here and by the
        // controller changes together; right and bottom are x plus width and y plus height.
        controller.getAvailableArea().left = x;
        controller.getAvailableArea().top = y;
        controller.getAvailableArea().right = x + width;
        controller.getAvailableArea().bottom = y + height;
    }

    public void setButtonSize(int sizeDP)
    {
        buttonSize = GameDeviceUtils.dip2px(sizeDP);
        // Also sets square RelativeLayout.LayoutParams, whose width doShowFromEdgeHide reads back.
        setLayoutParams(new RelativeLayout.LayoutParams(buttonSize, buttonSize));
    }

    public void setOverflowSpace(int dp)
    {
        overflowSpace = GameDeviceUtils.dip2px(dp);
    }

    public void setKeepTopSpace(int dp)
    {
        keepTopSpace = GameDeviceUtils.dip2px(dp);
    }

    public void setAlphas(float idleAlpha, float focusedAlpha,
            float edgeHideAlpha)
    {
        this.idleAlpha = idleAlpha;
        // focusedAlpha becomes the pressed alpha applied on touch down.
        this.pressedAlpha = focusedAlpha;
        edgeAlpha = edgeHideAlpha;
    }

    public void setOnStateChangedListener(OnMenuStateChangedListener listener)
    {
        stateListener = listener;
    }

    @Override
    public void setOnClickListener(OnClickListener l)
    {
        // Stored locally instead of passed to super, so the listener is invoked only through
        // doOnClick.
        clickListener = l;
    }

}
