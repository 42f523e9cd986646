/*
 * A 44 dp hover button that is scaled to nothing while the game is full screen and grows to full
 * size when the game is minimized. Each revertStatus flips the state and runs a 300 ms scale
 * animation, reporting its start and end to the listener.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.View;

import com.tencent.mtt.game.base.utils.GameDeviceUtils;
import com.tencent.mtt.game.base.utils.GameResUtils;

/**
 * 最小化容器里的按钮：最小化时缩放出现，恢复时缩放消失
 */
public class GameMinimizeButton extends View {

    public interface IGameMinimizeButtonListener {
        void onButtonMaxStart();

        void onButtonMaxEnd();

        void onButtonMinStart();

        void onButtonMinEnd();
    }

    private static final long ANIM_DURATION = 300;

    private IGameMinimizeButtonListener mListener;
    /** false: 游戏全屏，按钮隐藏; true: 游戏最小化，按钮显示 */
    private boolean mMinimized;

    public GameMinimizeButton(Context context) {
        super(context);
        setBackgroundDrawable(GameResUtils.getDrawable("game_player_hover"));
        // Zero scale matches the initial not-minimized state, so the first revertStatus grows the
        // button out from its center, the default pivot.
        setScaleX(0f);
        setScaleY(0f);
    }

    public void setListener(IGameMinimizeButtonListener listener) {
        mListener = listener;
    }

    public int getContentWidth() {
        return GameDeviceUtils.dip2px(44);
    }

    /**
     * 在最小化和最大化两种状态间切换，动画开始和结束时通知监听者
     */
    public void revertStatus() {
        mMinimized = !mMinimized;
        // The direction is copied into a final local so the callbacks report this toggle's
        // direction even if another toggle starts before the animation ends.
        final boolean min = mMinimized;
        float to = min ? 1f : 0f;
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat(View.SCALE_X, to), PropertyValuesHolder.ofFloat(View.SCALE_Y, to));
        anim.setDuration(ANIM_DURATION);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The listener is called without a null check, so setListener must come before the
                // first toggle.
                if (min)
                    mListener.onButtonMinStart();
                else
                    mListener.onButtonMaxStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (min)
                    mListener.onButtonMinEnd();
                else
                    mListener.onButtonMaxEnd();
            }
        });
        anim.start();
    }
}
