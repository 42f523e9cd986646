/*
 * Builds the per-app folder paths of the H5 game resource cache from the storage roots, and keeps
 * in memory the set of cached resource paths for each appId. Every folder method asks the storage
 * facility for its root on each call, so the paths follow whatever roots it returns. updatePathSet
 * and dropPath lock the map, so callers on different threads can add and remove paths.
 */
package com.tencent.mtt.game.internal.h5game.cache;

import com.tencent.mtt.game.base.GameBaseFacilityFactory;
import com.tencent.mtt.game.base.interfaces.IGameStorage;
import com.tencent.mtt.game.base.utils.GameEnvUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * H5游戏资源缓存的目录和每个appId已缓存资源路径的记录（内存中）
 * 所有目录均为绝对路径，以'/'结尾
 */
public class H5GameCacheManager {

    private static H5GameCacheManager sInstance;

    /**
     * Maps an appId to its cached paths; a set is created on the first update and is only ever
     * emptied, never taken out of the map.
     */
    private final Map<String, Set<String>> mPathSets = new HashMap<>();

    private H5GameCacheManager() {
    }

    public static synchronized H5GameCacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new H5GameCacheManager();
        }
        return sInstance;
    }

    private IGameStorage getStorage() {
        return GameBaseFacilityFactory.getInstance().getStorage(GameEnvUtils.getApplicationContext());
    }

    /**
     * 私有目录下的资源包记录（json）目录
     */
    public String getDataCacheFolder(String appId) {
        // With a data root of "/data/g/" and appId "a1", this gives "/data/g/h5game_cache/a1/".
        return getStorage().getRootGamePathInData() + "h5game_cache/" + appId + "/";
    }

    /**
     * sdcard上的资源文件目录
     */
    public String getSdcardCacheFolder(String appId) {
        return getStorage().getRootGamePathInSdcard() + "h5game_cache/" + appId + "/";
    }

    /**
     * json暂存目录，和记录目录同在私有目录下，便于直接改名替换
     */
    public String getTempJsonFolder(String appId) {
        return getStorage().getRootGamePathInData() + "h5game_temp/" + appId + "/json/";
    }

    /**
     * 解压暂存目录，和资源目录同在sdcard上，便于直接改名替换
     */
    public String getTempResFolder(String appId) {
        return getStorage().getRootGamePathInSdcard() + "h5game_temp/" + appId + "/res/";
    }

    /**
     * 资源包zip的下载目录
     */
    public String getZipDownloadFolder() {
        return getStorage().getRootGamePathInSdcard() + "h5game_zip/";
    }

    public void updatePathSet(String appId, Set<String> paths) {
        synchronized (mPathSets) {
            // New paths merge into any existing set, and duplicates collapse in the HashSet.
            Set<String> set = mPathSets.get(appId);
            if (set == null) {
                set = new HashSet<>();
                mPathSets.put(appId, set);
            }
            set.addAll(paths);
        }
    }

    public void dropPath(String appId, Set<String> paths) {
        synchronized (mPathSets) {
            Set<String> set = mPathSets.get(appId);
            // An appId that was never updated has no set, so dropping paths for it does nothing.
            if (set != null) {
                set.removeAll(paths);
            }
        }
    }
}
