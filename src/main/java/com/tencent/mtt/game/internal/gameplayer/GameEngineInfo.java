/*
 * Mutable description of one engine package, plus a process-wide map of developer-set engine URLs
 * that configLocalEngine fills. The getters expose name, size and paths, and getSoPath falls back
 * to the jar path.
 */
package com.tencent.mtt.game.internal.gameplayer;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * 游戏引擎插件包的信息：来源地址、版本、大小、MD5，安装后的jar/so路径和插件版本
 */
public class GameEngineInfo {

    // 开发者通过useLocalEngine配置的引擎地址，按引擎名
    public static HashMap<String, String> localEngineUrls;

    public String mName;
    public String mUrl;
    public String mVersion;
    public long mTotalSize;
    public String mMd5;
    public String mJarPath;
    public String mSoPath;
    public String mPluginVersion;

    public GameEngineInfo(String name) {
        mName = name;
    }

    /**
     * Synchronized on the class so concurrent first calls create a single map; a repeated engine
     * name replaces its earlier URL.
     */
    public static synchronized void configLocalEngine(String engineName, String url) {
        if (localEngineUrls == null) {
            localEngineUrls = new HashMap<String, String>();
        }
        localEngineUrls.put(engineName, url);
    }

    public String getGameEngineShowName() {
        return mName;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public String getJarPath() {
        return mJarPath;
    }

    /**
     * 插件包没有单独的so时，jar路径也是so路径
     */
    public String getSoPath() {
        // Example: with mSoPath "" and mJarPath "/a.jar" the result is "/a.jar"; a null mSoPath
        // behaves the same.
        return TextUtils.isEmpty(mSoPath) ? mJarPath : mSoPath;
    }
}
