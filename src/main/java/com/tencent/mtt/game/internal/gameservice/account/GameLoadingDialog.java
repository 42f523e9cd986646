/*
 * Builds a non-cancelable dialog holding a spinner and a white text line on a translucent black
 * strip, with the window's own background made transparent so only that strip shows; callers set
 * the text with updateText.
 */
package com.tencent.mtt.game.internal.gameservice.account;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.mtt.game.base.utils.GameDeviceUtils;

/**
 * A small modal dialog with a spinner and a line of text, shown while logging in or paying.
 */
public class GameLoadingDialog extends Dialog {

    private TextView mTextView;

    public GameLoadingDialog(Context context) {
        super(context);
        // Must come before setContentView, as Android requires window features to be requested
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches do not close it; the code that shows it must dismiss it.
        setCancelable(false);

        int padding = GameDeviceUtils.dip2px(16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(0xCC000000);
        layout.addView(new ProgressBar(context));
        mTextView = new TextView(context);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setPadding(padding, 0, 0, 0);
        layout.addView(mTextView);
        setContentView(layout);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void updateText(String text) {
        mTextView.setText(text);
    }
}
