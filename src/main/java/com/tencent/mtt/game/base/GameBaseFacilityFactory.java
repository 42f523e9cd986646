/*
 * Hands out the game module's shared facilities: one lazily created process-wide instance gives
 * storage roots and a download proxy. Storage paths are worked out again on each getStorage call,
 * while the download proxy is created once and reused, so its record of finished downloads is
 * shared by every caller.
 */
package com.tencent.mtt.game.base;

import android.content.Context;

import com.tencent.mtt.game.base.interfaces.IGameDownloadProxy;
import com.tencent.mtt.game.base.interfaces.IGameStorage;

import java.io.File;

/**
 * 基础设施：存储目录和下载器
 */
public class GameBaseFacilityFactory {
    private static GameBaseFacilityFactory sInstance;
    private IGameDownloadProxy mDownloadProxy;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized GameBaseFacilityFactory getInstance() {
        if (sInstance == null) {
            sInstance = new GameBaseFacilityFactory();
        }
        return sInstance;
    }

    /**
     * 数据目录 <filesDir>/game/ 和sdcard目录 <externalFilesDir>/game/
     */
    public IGameStorage getStorage(Context context) {
        File dataRoot = new File(context.getFilesDir(), "game");
        File external = context.getExternalFilesDir(null);
        // Falls back to the internal game directory when getExternalFilesDir returns null, so both
        // roots can be the same path.
        File sdcardRoot = external != null ? new File(external, "game") : dataRoot;
        dataRoot.mkdirs();
        sdcardRoot.mkdirs();
        // The trailing separator lets callers append a file name directly, e.g. ".../files/game/"
        // + "a.zip".
        final String dataPath = dataRoot.getAbsolutePath() + File.separator;
        final String sdcardPath = sdcardRoot.getAbsolutePath() + File.separator;
        return new IGameStorage() {
            @Override
            public String getRootGamePathInData() {
                return dataPath;
            }

            @Override
            public String getRootGamePathInSdcard() {
                return sdcardPath;
            }
        };
    }

    public synchronized IGameDownloadProxy getDownloadProxy() {
        if (mDownloadProxy == null) {
            mDownloadProxy = new GameDownloadProxy();
        }
        return mDownloadProxy;
    }
}
