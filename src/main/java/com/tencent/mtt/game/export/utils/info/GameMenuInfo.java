/*
 * Holds menu item data in five parallel maps that share Byte keys; nothing checks that the maps
 * hold the same keys. The class never adds entries itself, and reset empties all five at once.
 */
package com.tencent.mtt.game.export.utils.info;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * The floating menu's items, all five maps keyed by the item's index.
 */
public class GameMenuInfo {
    public HashMap<Byte, String> titleMap = new HashMap<Byte, String>();
    public HashMap<Byte, String> nameMap = new HashMap<Byte, String>();
    public HashMap<Byte, String> urlMap = new HashMap<Byte, String>();
    public HashMap<Byte, Bitmap> bitmapMap = new HashMap<Byte, Bitmap>();
    public HashMap<Byte, Integer> typeMap = new HashMap<Byte, Integer>();

    public GameMenuInfo() {
    }

    /**
     * Only empties the maps; the bitmaps are not recycled here.
     */
    public void reset() {
        titleMap.clear();
        nameMap.clear();
        urlMap.clear();
        bitmapMap.clear();
        typeMap.clear();
    }
}
