/*
 * Device metrics read from the application context's resources on every call, plus the platform
 * SDK level.
 */
package com.tencent.mtt.game.base.utils;

import android.os.Build;
import android.util.DisplayMetrics;

public class GameDeviceUtils {

    private static DisplayMetrics getDisplayMetrics() {
        return GameEnvUtils.getApplicationContext().getResources().getDisplayMetrics();
    }

    public static float getDensity() {
        return getDisplayMetrics().density;
    }

    public static int getWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int dip2px(int dp) {
        // Adding 0.5 rounds to the nearest pixel for positive values: at density 1.5, 3 dp gives
        // 4.5 + 0.5, which is 5 px.
        return (int) (dp * getDensity() + 0.5f);
    }
}
