/*
 * Infers whether the soft keyboard is up on each global layout pass, by comparing the window's
 * visible frame with the root view height. It registers itself when constructed and tells the
 * listener only when that state flips.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 根据窗口可见区域判断输入法的显示和隐藏
 */
public class GameInputMethodMonitor implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface IGameInputMethodListener {
        void onInputMethodShow();

        void onInputMethodHide();
    }

    private View mRootView;
    private IGameInputMethodListener mListener;
    private boolean mShowing;
    private Rect mRect = new Rect();

    public GameInputMethodMonitor(View rootView, IGameInputMethodListener listener) {
        mRootView = rootView;
        mListener = listener;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * 可见区域比窗口矮四分之一以上时认为输入法在显示
     */
    @Override
    public void onGlobalLayout() {
        int height = mRootView.getRootView().getHeight();
        // A zero height means the root is not laid out yet, so nothing is decided.
        if (height <= 0) {
            return;
        }
        mRootView.getWindowVisibleDisplayFrame(mRect);
        // Example: a root 1920 px tall with visible bottom at 1100 gives 820 > 480, so showing; a
        // bottom at 1800 gives 120, so hidden.
        boolean showing = height - mRect.bottom > height / 4;
        if (showing == mShowing) {
            return;
        }
        mShowing = showing;
        if (mListener != null) {
            if (showing) {
                mListener.onInputMethodShow();
            } else {
                mListener.onInputMethodHide();
            }
        }
    }
}
