/*
 * Runs one engine load per call on its own thread. The load picks where the package comes from by
 * load mode, asks the host before downloading, downloads into a .tmp file, checks its MD5, renames
 * it to the .jar, and creates the engine class named in the package's properties. Tasks are kept
 * by engine name in mTasks so that stopLoadGameEngine can cancel the current one; each task
 * unregisters itself when it ends, but only while it is still the registered one. Listener calls
 * come from the load thread, except onInstallSuccess, which is posted to the main thread.
 */
package com.tencent.mtt.game.internal.gameplayer.gameengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.GameBaseFacilityFactory;
import com.tencent.mtt.game.base.data.GameEngineInfoRequest;
import com.tencent.mtt.game.base.data.GameEngineInfoResponse;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.interfaces.IGameStorage;
import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.base.utils.GameFileUtils;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;
import com.tencent.mtt.game.internal.gameplayer.GameEngineInfo;
import com.tencent.mtt.game.internal.gameplayer.gameengine.GamePlayerEngineDownloader.GameEngineDownloadInfo;
import com.tencent.mtt.game.internal.gameplayer.gameengine.sandbox.SandboxManager;
import com.tencent.mtt.game.internal.gameplayer.utils.GameInternalUtils;
import com.tencent.smtt.gameengine.IGameEngine;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * 游戏引擎插件的加载：确定插件包来源（0 游戏服务器的引擎信息，1 sdcard调试目录，2 useLocalEngine配置的地址），
 * 需要时下载，校验MD5后装入引擎目录，读取插件属性，创建引擎类。在加载线程上工作，结果通过listener回调
 * （onInstallSuccess在主线程）。
 */
public class GamePlayerEngineManager {
    private static final String TAG = "GamePlayerEngineManager";
    /**
     * Prefix for the per-engine key that holds the version saved after the last install, which is
     * compared before deciding to download.
     */
    private static final String KEY_ENGINE_VERSION = "engine_version_";

    /**
     * Codes passed to onInstallFail, one for each install step that can fail.
     */
    public static final int INSTALL_ERROR_MD5 = 1;
    public static final int INSTALL_ERROR_COPY = 2;
    public static final int INSTALL_ERROR_PROPERTY = 3;
    public static final int INSTALL_ERROR_CLASS = 4;

    private static GamePlayerEngineManager sInstance;

    /**
     * Maps an engine name to its running task; it is guarded by its own monitor because start,
     * stop and the load threads all touch it.
     */
    private final HashMap<String, LoadTask> mTasks = new HashMap<String, LoadTask>();

    public static synchronized GamePlayerEngineManager getInstance() {
        if (sInstance == null) {
            sInstance = new GamePlayerEngineManager();
        }
        return sInstance;
    }

    public void startLoadGameEngine(Context context, String engineName, IGamePlayerEngineLoadListener listener,
            int loadMode) {
        LoadTask task = new LoadTask(context, engineName, listener, loadMode);
        synchronized (mTasks) {
            // A second start for the same name replaces the entry, so a stop reaches only the
            // newest task; the older thread runs on, and its finish() leaves the newer entry
            // alone.
            mTasks.put(engineName, task);
        }
        // Each load gets a fresh thread, because the server request, the host question and the
        // download all block it.
        new Thread(task, "GameEngineLoad").start();
    }

    /**
     * 停止加载（暂停下载或退出）：只回调onDownloadStop，之后startLoadGameEngine从已下载的部分继续
     */
    public void stopLoadGameEngine(String engineName) {
        LoadTask task;
        synchronized (mTasks) {
            task = mTasks.remove(engineName);
        }
        if (task != null) {
            // Cancel runs outside the lock; it only sets flags, releases any wait and stops a
            // running download.
            task.cancel();
        }
    }

    private class LoadTask implements Runnable {
        private Context mContext;
        private String mName;
        private IGamePlayerEngineLoadListener mListener;
        private int mLoadMode;
        private GameEngineInfo mInfo;
        private volatile boolean mCanceled;
        /**
         * The host's answer to shouldWaitBeforeDownload, written by its callback, possibly from
         * another thread.
         */
        private volatile boolean mAllowed;
        /**
         * Released once, by the host's answer or by cancel(), whichever comes first.
         */
        private final CountDownLatch mWait = new CountDownLatch(1);
        /**
         * Set on the load thread and read by cancel() from another thread, hence volatile.
         */
        private volatile GamePlayerEngineDownloader mDownloader;

        LoadTask(Context context, String name, IGamePlayerEngineLoadListener listener, int loadMode) {
            mContext = context;
            mName = name;
            mListener = listener;
            mLoadMode = loadMode;
            mInfo = new GameEngineInfo(name);
        }

        void cancel() {
            mCanceled = true;
            // Wakes a load thread that is waiting for the host, so a stop does not hang on an
            // unanswered question.
            mWait.countDown();
            // A local copy, so the null check and the call see the same object.
            GamePlayerEngineDownloader downloader = mDownloader;
            if (downloader != null) {
                downloader.cancel();
            }
        }

        @Override
        public void run() {
            mListener.onPrepair(mInfo);
            IGameStorage storage = GameBaseFacilityFactory.getInstance().getStorage(mContext);
            // The root path is joined by string concatenation, so it must end with a separator.
            File dir = new File(storage.getRootGamePathInData() + "game_engine/");
            dir.mkdirs();
            File jar = new File(dir, mName + ".jar");
            // Downloads go into the .tmp file and the .jar is replaced only after the MD5 check,
            // so a stopped or broken download never overwrites a working engine, and the next
            // start resumes the .tmp.
            File tmp = new File(dir, mName + ".jar.tmp");
            SharedPreferences settings = GameEnvUtils.getSettings();

            // Modes 1 and 2 keep TYPE_OTHER and skip the server query and the version check, so
            // they go straight to the host question and the download.
            int downloadType = GameEngineDownloadInfo.TYPE_OTHER;
            if (mLoadMode == 1) {
                // Mode 1 builds a file: URL to the debug package on the sdcard, which the
                // downloader copies like any other source.
                mInfo.mUrl = new File(storage.getRootGamePathInSdcard() + "engine_debug/" + mName + ".jar").toURI().toString();
            } else if (mLoadMode == 2) {
                // Mode 2 leaves the URL null when no local address is configured for this engine.
                mInfo.mUrl = getLocalEngineUrl(mName);
            } else {
                // Blocks until the server answers; cancel() cannot interrupt this wait, so the
                // flag is checked right after it.
                GameEngineInfoResponse rsp = requestEngineInfo(mName);
                if (mCanceled) {
                    onCanceled();
                    return;
                }
                if (rsp == null) {
                    finish();
                    mListener.onDownloadFail(mInfo, GamePlayerEngineDownloader.ERROR_NETWORK, 0);
                    return;
                }
                mInfo.mUrl = rsp.url;
                mInfo.mVersion = rsp.version;
                mInfo.mTotalSize = rsp.size;
                mInfo.mMd5 = rsp.md5;
                // 已装的版本就是当前版本，不用下载
                if (jar.exists() && !TextUtils.isEmpty(mInfo.mVersion)
                        && mInfo.mVersion.equals(settings.getString(KEY_ENGINE_VERSION + mName, null))) {
                    // Reached only when the jar exists and the server's non-empty version equals
                    // the saved one, so nothing is downloaded.
                    install(jar);
                    return;
                }
                // An existing jar with a different or unsaved version counts as an update.
                downloadType = jar.exists() ? GameEngineDownloadInfo.TYPE_UPDATE : GameEngineDownloadInfo.TYPE_FIRST_INSTALL;
            }

            GameEngineDownloadInfo downloadInfo = new GameEngineDownloadInfo();
            downloadInfo.mDownloadSize = mInfo.mTotalSize;
            downloadInfo.mDownloadType = downloadType;
            // The host gets the size and type; if it returns true this thread waits for its answer
            // through the callback, otherwise the download starts at once.
            boolean wait = mListener.shouldWaitBeforeDownload(downloadInfo, new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    // A null answer counts as a refusal.
                    mAllowed = value != null && value;
                    mWait.countDown();
                }
            });
            if (wait) {
                try {
                    mWait.await();
                } catch (InterruptedException e) {
                }
                // A refusal that comes together with a stop falls through and is reported as a
                // stop rather than a failure.
                if (!mAllowed && !mCanceled) {
                    // 宿主拒绝下载
                    finish();
                    mListener.onDownloadFail(mInfo, GamePlayerEngineDownloader.ERROR_CANCELED, 0);
                    return;
                }
            }
            if (mCanceled) {
                onCanceled();
                return;
            }

            mDownloader = new GamePlayerEngineDownloader(mInfo, tmp);
            // cancel() may have run between the check above and the assignment of mDownloader,
            // while it was still null; this re-check passes such a cancel on to the new
            // downloader.
            if (mCanceled) {
                mDownloader.cancel();
            }
            int ret = mDownloader.download(mListener);
            // A stop during the download keeps the .tmp file, so the next start resumes from it.
            if (ret == GamePlayerEngineDownloader.ERROR_CANCELED) {
                onCanceled();
                return;
            } else if (ret != 0) {
                finish();
                // The progress at the moment of failure goes along with the error, so the host can
                // show where the download stopped.
                mListener.onDownloadFail(mInfo, ret, mDownloader.getProgress());
                return;
            }
            mListener.onDownloadSuccess(mInfo);

            mListener.onInstallStart(mInfo);
            // An empty expected MD5 skips the check; on a mismatch the .tmp is deleted, so the
            // next start downloads from scratch.
            if (!TextUtils.isEmpty(mInfo.mMd5) && !mInfo.mMd5.equalsIgnoreCase(GameFileUtils.getFileDigest(tmp, "MD5"))) {
                Log.w(TAG, "engine " + mName + ": MD5 mismatch");
                tmp.delete();
                finish();
                mListener.onInstallFail(mInfo, INSTALL_ERROR_MD5);
                return;
            }
            // Moves the checked .tmp into place as the .jar; only after this is the version saved.
            if (!GameFileUtils.renameTo(tmp, jar)) {
                finish();
                mListener.onInstallFail(mInfo, INSTALL_ERROR_COPY);
                return;
            }
            // 本地/调试引擎不记版本，之后从服务器加载时会重新下载
            settings.edit().putString(KEY_ENGINE_VERSION + mName, mInfo.mVersion).apply();
            install(jar);
        }

        /**
         * 读取插件属性，用应用的ClassLoader创建属性中指定的引擎类
         */
        private void install(File jar) {
            // Null properties and an empty engineClass both end as INSTALL_ERROR_PROPERTY, before
            // any field of mInfo is filled.
            Properties properties = GameInternalUtils.getPluginProperty(jar.getPath(), mName);
            String engineClass = properties != null ? properties.getProperty("engineClass") : null;
            if (TextUtils.isEmpty(engineClass)) {
                finish();
                mListener.onInstallFail(mInfo, INSTALL_ERROR_PROPERTY);
                return;
            }
            mInfo.mJarPath = jar.getAbsolutePath();
            mInfo.mPluginVersion = properties.getProperty("pluginVersion", "");
            String soPath = properties.getProperty("soPath");
            if (!TextUtils.isEmpty(soPath)) {
                // A relative soPath is resolved against the jar's directory, so lib/x.so becomes
                // <data>/game_engine/lib/x.so.
                mInfo.mSoPath = new File(soPath).isAbsolute() ? soPath : new File(jar.getParentFile(), soPath).getAbsolutePath();
            }
            IGameEngine engine;
            try {
                // Any Throwable, including a failed cast to IGameEngine or a class that is not
                // found, is reported as INSTALL_ERROR_CLASS.
                engine = (IGameEngine) mContext.getClassLoader().loadClass(engineClass).newInstance();
            } catch (Throwable t) {
                Log.e(TAG, "engine " + mName + ": cannot create " + engineClass, t);
                finish();
                mListener.onInstallFail(mInfo, INSTALL_ERROR_CLASS);
                return;
            }
            // A stop that arrives after the engine object exists still wins, and the created
            // object is dropped.
            if (mCanceled) {
                onCanceled();
                return;
            }
            // Unregisters before hooking and posting, so a stop from this point on no longer
            // reaches this task.
            finish();
            // Installs the crash handler; later loads find it already installed and leave it as it
            // is.
            SandboxManager.hook();
            // 在主线程回调：其阶段5先显示，之后引擎才启动，启动失败时停在错误界面
            final IGameEngine created = engine;
            // onInstallSuccess reaches the listener on the main thread, while the load thread ends
            // without waiting for it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onInstallSuccess(mInfo, created);
                }
            });
        }

        /**
         * The stop path, used for every cancel whether or not a download began: unregister, then
         * report onDownloadStop.
         */
        private void onCanceled() {
            finish();
            mListener.onDownloadStop(mInfo);
        }

        /**
         * Removes the entry only while it still maps to this task, so an older task that finishes
         * cannot drop a newer one started under the same name.
         */
        private void finish() {
            synchronized (mTasks) {
                if (mTasks.get(mName) == this) {
                    mTasks.remove(mName);
                }
            }
        }
    }

    private static String getLocalEngineUrl(String engineName) {
        // 两个cocos版本共用"cocos"这一项（同GamePlayer.run）
        if ("cocos-v2".equals(engineName) || "cocos-v3".equals(engineName)) {
            engineName = "cocos";
        }
        // Null when the map is missing or has no entry for the name.
        String url = GameEngineInfo.localEngineUrls != null ? GameEngineInfo.localEngineUrls.get(engineName) : null;
        // A value without a scheme is taken as a file path and turned into a file: URI, so
        // /sdcard/x.jar becomes file:/sdcard/x.jar.
        if (url != null && !url.contains("://")) {
            url = new File(url).toURI().toString();
        }
        return url;
    }

    /**
     * 向游戏服务器请求引擎信息，等待结果；失败返回null
     */
    private static GameEngineInfoResponse requestEngineInfo(String engineName) {
        // A one-slot array lets the anonymous callback hand back the response; the latch makes the
        // written value visible to this thread.
        final GameEngineInfoResponse[] result = new GameEngineInfoResponse[1];
        final CountDownLatch latch = new CountDownLatch(1);
        GameEngineInfoRequest req = new GameEngineInfoRequest();
        req.engineName = engineName;
        // Every callback counts down, so the wait ends on success and on each kind of failure; on
        // failure result stays null.
        GameWupRequestProxy.getGameEngineInfo(req, new IGameRequestCallback<GameEngineInfoRequest, GameEngineInfoResponse>() {
            @Override
            public void onServiceNotAvailable(GameEngineInfoRequest request) {
                Log.w(TAG, "engine info: service not available");
                latch.countDown();
            }

            @Override
            public void onRequestFailed(GameEngineInfoRequest request, int errCode, String errMsg) {
                Log.w(TAG, "engine info: request failed " + errCode + " " + errMsg);
                latch.countDown();
            }

            @Override
            public void onResponseFailed(GameEngineInfoRequest request, int errCode, String errMsg) {
                Log.w(TAG, "engine info: response failed " + errCode + " " + errMsg);
                latch.countDown();
            }

            @Override
            public void onReceivedResult(GameEngineInfoRequest request, GameEngineInfoResponse response) {
                result[0] = response;
                latch.countDown();
            }
        });
        try {
            // Waits with no timeout; an interrupt ends the wait early and returns whatever result
            // holds at that moment.
            latch.await();
        } catch (InterruptedException e) {
        }
        return result[0];
    }
}
