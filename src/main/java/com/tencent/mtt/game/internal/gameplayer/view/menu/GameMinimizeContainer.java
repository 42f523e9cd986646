/*
 * Shows a minimize button on the activity's decor view and, while minimized, a tips bubble beside
 * it. The container adds itself to the decor view from its constructor. Its state moves NORMAL_MAX
 * → ANIM_MIN → NORMAL_MIN → ANIM_MAX → NORMAL_MAX, and each step is advanced by animation-end
 * callbacks from the button and the tips. A request that arrives during the opposite animation is
 * held in pendingStatus and replayed when that animation ends. When a collapse finishes, the
 * position goes to the controller, the view detaches itself and the listener is notified.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.mtt.game.base.utils.GameDeviceUtils;

public class GameMinimizeContainer extends HoverButton implements GameMinimizeButton.IGameMinimizeButtonListener,
        GameMinimizeTips.IGameMinimizeTipsListener {
    /**
     * NORMAL_* codes are settled states and ANIM_* codes mean an animation toward that state is
     * running; STATUS_NONE is used only for pendingStatus.
     */
    public static final int STATUS_NORMAL_MIN = 3;
    public static final int STATUS_NORMAL_MAX = 1;
    public static final int STATUS_ANIM_MIN = 4;
    public static final int STATUS_ANIM_MAX = 2;
    public static final int STATUS_NONE = -1;
    public static int FIRST_BUTTON_POSITION = 100;
    private GameMinimizeButton minimizeButton;
    private GameMinimizeTips tips;
    public GamePlayerMenuController mController;
    private int savedX = -10000;
    private int savedY = -10000;
    private int status = STATUS_NORMAL_MAX;
    /**
     * Holds at most one queued request, ANIM_MIN or ANIM_MAX, that could not start because the
     * opposite animation was running.
     */
    private int pendingStatus = STATUS_NONE;
    public IGameMinmizeBtnListener mListener;
    private int buttonWidth;
    private int buttonHeight;
    public GameMinimizeContainer(Context context, float density, IGameMinmizeBtnListener listener, GamePlayerMenuController controller) {
        super(context, density);
        setArea(0, 0, GameDeviceUtils.getWidth(), GameDeviceUtils.getHeight());
        mListener = listener;
        mController = controller;
        minimizeButton = new GameMinimizeButton(context);
        minimizeButton.setListener(this);
        minimizeButton.setId(10000);
        minimizeButton.setClickable(false);
        buttonWidth = minimizeButton.getContentWidth();
        buttonHeight = minimizeButton.getContentWidth();
        this.addView(minimizeButton, new FrameLayout.LayoutParams(buttonWidth, buttonHeight));
        setBackgroundDrawable(null);
        // Attaching here means constructing the container shows it; nothing is added unless the
        // context is an Activity.
        doAttachView();
    }

    @Override
    protected void hideAtEdge() {
    }

    @Override
    protected void restorePosition() {
        // Returns the view to the position last reported to the controller through savePosition.
        if (mController != null)
            moveTo(mController.getX(), mController.getY());
    }

    @Override
    protected void savePosition(int x, int y) {
        savedX = x;
        savedY = y;
        if (mController != null) {
            mController.onMove(savedX, savedY);
        }
    }

    @Override
    protected void onClick(int x, int y) {
        // Taps are ignored while either animation runs, so a click cannot land mid-transition.
        if (status == STATUS_NORMAL_MAX || status == STATUS_NORMAL_MIN) {
            if (mListener != null)
                mListener.onClick(this);
        }
    }

    public void savePosition() {
        // Translation is the view's position, because moveTo places it by translation rather than
        // by layout.
        savePosition((int) ViewCompat.getTranslationX(this), (int) ViewCompat.getTranslationY(this));
    }

    /**
     * Minimize starts only from NORMAL_MAX and is queued during a collapse; in any other state a
     * queued request is dropped, so minimizing while already minimizing cancels a queued collapse.
     */
    public void enterStatus(int state) {
        if (state == STATUS_ANIM_MIN) {// 开始fade，最小化
            if (status == STATUS_NORMAL_MAX) {
                status = state;
                doStartMinAnim();
            } else if (status == STATUS_ANIM_MAX) {
                pendingStatus = STATUS_ANIM_MIN;
            } else {
                pendingStatus = STATUS_NONE;
            }
        } else if (state == STATUS_NORMAL_MIN) {// fade结束
            // Settled states are accepted only from their matching animation, so a late callback
            // after the state has moved on changes nothing.
            if (status == STATUS_ANIM_MIN) {

                status = state;
                doEndMinAnim();

            }

        } else if (state == STATUS_ANIM_MAX) {// tip开始收起
            // Mirrors minimize: a collapse starts from NORMAL_MIN, is queued during a minimize,
            // and otherwise drops any queued minimize.
            if (status == STATUS_NORMAL_MIN) {
                status = state;
                doStartMaxAnim();
            } else if (status == STATUS_ANIM_MIN) {
                pendingStatus = STATUS_ANIM_MAX;
            } else {
                pendingStatus = STATUS_NONE;
            }
        } else if (state == STATUS_NORMAL_MAX) {// 收起结束
            if (status == STATUS_ANIM_MAX) {
                status = state;
                doEndMaxAnim();
            }
        }
    }

    private void showTips() {
        // Tips are built once and reused until a finished fade removes them and nulls the field.
        if (tips == null) {
            tips = new GameMinimizeTips(getContext());
            tips.setId(10001);
            tips.setClickable(false);
        }
        tips.setAnchorHeight(minimizeButton.getHeight());
        tips.setListener(this);
        int direction = computeTipsDirection();
        tips.setDirection(direction);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tips.getContentWidth(), tips.getContentHeight());
        if (direction == 1) {// 靠右显示，tips向左展开，button靠右
            // On the right half the container grows leftward, shifting left by the width
            // difference so the button keeps its screen spot; e.g. tips 300 and button 60 move it
            // 240 left. moveTo clamps this with the width before it is widened below.
            int diff = tips.getContentWidth() - minimizeButton.getContentWidth();
            moveTo((int) ViewCompat.getTranslationX(this) - diff, (int) ViewCompat.getTranslationY(this));// 相对当前左部位置向左移动差值

            FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) minimizeButton.getLayoutParams();
            buttonParams.gravity = Gravity.RIGHT | Gravity.CENTER;
            minimizeButton.setLayoutParams(buttonParams);
        } else if (direction == 2) {// 靠左显示，tips向右展开，button靠左
            FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) minimizeButton.getLayoutParams();
            buttonParams.gravity = Gravity.LEFT | Gravity.CENTER;
            minimizeButton.setLayoutParams(buttonParams);
        }
        // 修改外层容器的宽度
        ViewGroup.LayoutParams selfParams = getLayoutParams();
        if (selfParams != null) {
            // Widening the container's own params lets the tips fit; onTipsFadeEnd narrows it back
            // to the button width.
            selfParams.width = tips.getContentWidth();
        }
        addView(tips, params);
        tips.startShowAnim();
        // Keeps the button drawn above the tips that were just added.
        minimizeButton.bringToFront();
    }

    private void fadeTips() {
        if (tips != null)
            tips.startFadeAnim();
    }

    protected void doAttachView() {
        ViewGroup parent = findDecorView();
        if (parent != null) {
            parent.addView(this, new ViewGroup.LayoutParams(buttonWidth, buttonHeight));
            bringToFront();
        }
    }

    protected void doDettach() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private ViewGroup findDecorView() {
        ViewGroup decorView = null;
        // Returns null for a non-Activity context, and doAttachView then adds nothing.
        if (getContext() instanceof Activity) {
            decorView = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
            if (decorView instanceof ViewGroup)
                return decorView;
        }

        return null;
    }

    public void minmize() {
        enterStatus(STATUS_ANIM_MIN);
    }

    public void maxmize() {
        enterStatus(STATUS_ANIM_MAX);
    }

    protected void doStartMinAnim() {
        // The listener is told as the minimize starts; the tips appear only after the button
        // reports onButtonMinEnd.
        if (mListener != null) {
            mListener.onMinimizeBtnShow();
        }
        minimizeButton.revertStatus();
    }

    protected void doEndMinAnim() {
        // A collapse asked for mid-minimize runs now, once status has reached NORMAL_MIN.
        if (pendingStatus == STATUS_ANIM_MAX) {// 最小化过程中收到了收起请求
            maxmize();
        }

        // Cleared after the replay so a queued request runs only once.
        pendingStatus = STATUS_NONE;
    }

    protected void doStartMaxAnim() {
        fadeTips();
    }

    protected void doEndMaxAnim() {
        // A minimize queued during the collapse restarts at once from NORMAL_MAX, and the view
        // stays attached.
        if (pendingStatus == STATUS_ANIM_MIN) {
            minmize();
        } else {// 收起动画结束
            // Otherwise the collapse is final, and the position is handed to the controller before
            // the view leaves the decor view.
            savePosition();// 保存收起状态
            doDettach();// 在收起结束后，从吸附窗口detach掉
            if (mListener != null) {
                mListener.onMinimizeBtnHide();// 收起结束后的回调
            }
        }
        pendingStatus = STATUS_NONE;
    }

    @Override
    public void onButtonMaxStart() {

    }

    @Override
    public void onButtonMaxEnd() {
        // A button animation ending outside a collapse does not settle the state.
        if (status == STATUS_ANIM_MAX)
            enterStatus(STATUS_NORMAL_MAX);
    }

    @Override
    public void onButtonMinStart() {

    }

    @Override
    public void onButtonMinEnd() {// 开始展开tips
        // Ignored unless a minimize is in progress.
        if (status == STATUS_ANIM_MIN) {
            showTips();
        }
    }

    // 1：按钮在屏幕右半边，tips向左展开；2：按钮在左半边，tips向右展开
    private int computeTipsDirection() {
        // Uses the container's left edge on screen; with a 1080-wide screen, x 600 gives 1 and x
        // 400 gives 2.
        int screenWidth = GameDeviceUtils.getWidth();
        int[] location = new int[2];
        getLocationOnScreen(location);
        int direction = 2;
        if (location[0] < screenWidth / 2) {
            direction = 2;
        } else if (location[0] >= screenWidth / 2) {
            direction = 1;
        }
        return direction;
    }

    @Override
    public void onTipsShowStart() {

    }

    @Override
    public void onTipsShowEnd() {
        if (status == STATUS_ANIM_MIN) {// 仍在展开状态
            this.enterStatus(GameMinimizeContainer.STATUS_NORMAL_MIN);
        }
    }

    @Override
    public void onTipsFadeStart() {

    }

    @Override
    public void onTipsFadeEnd() {
        if (status == STATUS_ANIM_MAX) {// 仍在收起状态
            // The collapse completes only when onButtonMaxEnd later arrives while status is still
            // ANIM_MAX.
            minimizeButton.revertStatus();
            if (tips != null) {
                ViewGroup.LayoutParams selfParams = getLayoutParams();
                if (selfParams != null) {
                    // Undoes showTips: narrow to the button width, and for right-side tips shift
                    // right by the same difference and pin the button left again.
                    selfParams.width = minimizeButton.getContentWidth();
                }

                if (tips.getDirection() == 1) {
                    moveTo(tips.getContentWidth() - minimizeButton.getContentWidth()
                            + (int) ViewCompat.getTranslationX(this), (int) ViewCompat.getTranslationY(this));// 将当前的坐标自己向右移动差值

                    FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) minimizeButton.getLayoutParams();
                    buttonParams.gravity = Gravity.LEFT | Gravity.CENTER;
                    minimizeButton.setLayoutParams(buttonParams);
                }

                // Nulling the tips makes the next showTips build a fresh one.
                removeView(tips);
                tips = null;
            }
        }
    }

    @Override
    protected void moveTo(int nextX, int nextY) {

        // Without layout params the size counts as zero, so no edge margin is applied.
        int width = getLayoutParams() != null ? getLayoutParams().width : 0;
        int height = getLayoutParams() != null ? getLayoutParams().height : 0;
        // Horizontally the view may hang half its width past either edge; with area 0..1080 and
        // width 120, nextX stays within -60..1020.
        if (nextX < mArea.left - width / 2) {
            nextX = mArea.left - width / 2;
        } else if (nextX + width > mArea.right + width / 2) {
            nextX = mArea.right - width / 2;
        }

        // Vertically the whole view is kept inside the area.
        if (nextY < mArea.top) {
            nextY = mArea.top;
        } else if (nextY + height > mArea.bottom) {
            nextY = mArea.bottom - height;
        }

        ViewCompat.setTranslationX(this, nextX);
        ViewCompat.setTranslationY(this, nextY);
    }

    /**
     * onMinimizeBtnShow fires as a minimize starts, onMinimizeBtnHide after a collapse has
     * detached the view, and onClick only in a settled state.
     */
    public static interface IGameMinmizeBtnListener {
        void onClick(View view);

        void onMinimizeBtnShow();

        void onMinimizeBtnHide();
    }
}
