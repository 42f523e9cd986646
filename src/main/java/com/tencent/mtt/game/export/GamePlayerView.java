package com.tencent.mtt.game.export;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view a host puts in its Activity to run a game; GamePlayerViewImpl is the implementation.
 */
public abstract class GamePlayerView extends FrameLayout {

    /**
     * This is the only constructor, so the view is created in code and cannot be inflated from
     * layout XML.
     */
    public GamePlayerView(Context context) {
        super(context);
    }
}
