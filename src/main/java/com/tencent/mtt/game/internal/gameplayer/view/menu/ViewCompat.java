/*
 * Static pass-throughs for a view's translation and alpha; each method makes exactly one call to
 * the View method of the same name and adds nothing else.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.view.View;

/**
 * 菜单视图用到的少量属性读写（代替支持库的同名类）
 */
public class ViewCompat {

    public static float getTranslationX(View view) {
        return view.getTranslationX();
    }

    public static float getTranslationY(View view) {
        return view.getTranslationY();
    }

    public static void setTranslationX(View view, float value) {
        view.setTranslationX(value);
    }

    public static void setTranslationY(View view, float value) {
        view.setTranslationY(value);
    }

    public static void setAlpha(View view, float value) {
        view.setAlpha(value);
    }
}
