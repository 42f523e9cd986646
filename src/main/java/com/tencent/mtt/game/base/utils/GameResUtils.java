/*
 * Looks up resources in the application context's package, either by name through getIdentifier or
 * directly by R id. The context comes from GameEnvUtils and must be set first.
 */
package com.tencent.mtt.game.base.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

/**
 * 按名字（getIdentifier）或R的id取资源
 */
public class GameResUtils {

    private static Context context() {
        return GameEnvUtils.getApplicationContext();
    }

    private static int getId(String name, String type) {
        // getIdentifier returns 0 for an unknown name. getString and getDrawable then throw
        // Resources.NotFoundException, while BitmapFactory.decodeResource returns null.
        return context().getResources().getIdentifier(name, type, context().getPackageName());
    }

    public static String getString(String name) {
        return context().getString(getId(name, "string"));
    }

    public static Drawable getDrawable(String name) {
        return context().getResources().getDrawable(getId(name, "drawable"));
    }

    public static Bitmap getBitmap(String name) {
        return BitmapFactory.decodeResource(context().getResources(), getId(name, "drawable"));
    }

    public static int getColor(int resId) {
        return context().getResources().getColor(resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return context().getResources().getDimensionPixelSize(resId);
    }
}
