/*
 * Keeps one local copy of a named H5 game resource package per app up to date and tells listeners
 * how each step goes. A caller gets the shared task for an (appId, resName) pair and calls start.
 * The work then runs as a chain of status messages on a private HandlerThread: get version info
 * (from the server or from supplied zip info), reuse or download the zip, check its MD5 and
 * signature, read SHA1 digests from its jar manifest, unzip into a temp folder, delete stale
 * files, move new files into the sdcard cache, save a JSON version record, and finally check file
 * SHA1s. Each step posts the next status, any error posts FAILED with a code, and both FAILED and
 * FINISHED tear down the thread and clear the listeners. Fields such as packageData, localVersion
 * and newVersion are shared between these steps and the server and download callbacks.
 */
package com.tencent.mtt.game.internal.h5game.cache;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.GameBaseFacilityFactory;
import com.tencent.mtt.game.base.data.H5GameResRequest;
import com.tencent.mtt.game.base.data.H5GameResResponse;
import com.tencent.mtt.game.base.interfaces.IGameDownloadListener;
import com.tencent.mtt.game.base.interfaces.IGameDownloadProxy;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.utils.GameFileUtils;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每个任务对应一个appId下的一个资源包，
 * 通过单线程（HandlerThread）串行处理资源信息获取、下载、解压、更新和校验流程
 */
public class H5GameResPackageTask implements IGameDownloadListener,
        IGameRequestCallback<H5GameResRequest, H5GameResResponse> {

    /**
     * Key for the static task map. Two keys are equal only when both appId and resName are
     * non-null and match.
     */
    public static class GameResPackageInfo {

        String appId;
        String resName;

        GameResPackageInfo(String appId, String resName) {
            this.appId = appId;
            this.resName = resName;
        }

        @Override
        public int hashCode() {
            // Different pairs can share a hash, e.g. ("a_b", "c") and ("a", "b_c") both hash
            // "a_b_c", but equals still tells them apart.
            return (appId + "_" + this.resName).hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = false;
            if (obj != null && obj instanceof GameResPackageInfo) {
                if (appId == null || resName == null) {
                    return false;
                }
                GameResPackageInfo info = (GameResPackageInfo) obj;
                result = appId.equals(info.appId) && resName.equals(info.resName);
            }
            return result;
        }
    }

    /**
     * Zip description that comes either from the server reply or straight from the caller of
     * start; dropLocal makes applyZipInfo clear the local cache first.
     */
    public static class GameResZipInfo {
        public int version;
        public String url;
        public String md5;
        public boolean dropLocal;
    }

    /**
     * In-memory form of the version record saved as resName.json in the data cache folder. A
     * version of -1 means no valid package, and resourceSha1Map maps paths relative to the sdcard
     * cache folder to their expected SHA1.
     */
    public static class GameResPackageData {
        int version = -1;
        Map<String, String> resourceSha1Map = new HashMap<>();

        /**
         * Output shape is {"version":n,"resources":[{"path":...,"sha1":...}]}; entries with an
         * empty path or SHA1 are left out.
         */
        JSONObject toJson() throws JSONException {
            JSONObject root = new JSONObject();
            root.put("version", version);
            JSONArray resources = new JSONArray();
            for (String path : resourceSha1Map.keySet()) {
                String sha1 = resourceSha1Map.get(path);
                if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(sha1)) {
                    JSONObject resource = new JSONObject();
                    resource.put("path", path);
                    resource.put("sha1", sha1);
                    resources.put(resource);
                }
            }
            root.put("resources", resources);
            return root;
        }

        /**
         * Throws JSONException when "version", "resources" or any "path"/"sha1" key is missing.
         * The old map is cleared before the array is read, and entries with empty values are
         * skipped.
         */
        void loadFromJson(JSONObject root) throws JSONException {
            version = root.getInt("version");
            JSONArray resources = root.getJSONArray("resources");
            resourceSha1Map.clear();
            for (int i = 0; i < resources.length(); i++) {
                JSONObject resource = resources.getJSONObject(i);
                String path = resource.getString("path");
                String sha1 = resource.getString("sha1");
                if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(sha1)) {
                    resourceSha1Map.put(path, sha1);
                }
            }
        }

        public void clear() {
            version = -1;
            resourceSha1Map.clear();
        }
    }

    /**
     * Status values double as Handler message codes: setStatus posts a message whose what is the
     * status, and handleMessage dispatches on it. A normal run goes CREATED, STARTED, INFO_GOT,
     * DOWNLOADED, UNZIPPED, UPDATED, FINISHED, and FAILED can end the chain at any step.
     */
    protected static final int STARTED = 0;
    protected static final int CREATED = -1;
    protected static final int INFO_GOT = 1;
    protected static final int DOWNLOADED = 2;
    protected static final int UNZIPPED = 3;
    protected static final int UPDATED = 4;

    protected static final int FINISHED = 5;
    protected static final int FAILED = 1000;

    /**
     * Start times in milliseconds for cost statistics. downloadStartTime stays 0 when a zip is
     * reused, so onZipReady reports a download cost only after a real download.
     */
    long downloadStartTime;
    long unzipStartTime;

    protected static final int STAT_EVENT_TYPE = 13;

    /**
     * Holds one task per (appId, resName) pair, created by getTaskInstance. This class never
     * removes entries, so a task and its fields carry over from one start call to the next.
     */
    private static Map<GameResPackageInfo, H5GameResPackageTask> taskCache = new HashMap<>();
    /**
     * 当前载体的请求AppId
     */
    String appId;
    /**
     * 当前载体的资源包名
     */
    String resName;
    /**
     * 调用方要求的目标版本号
     */
    int targetVersion;

    /**
     * Version offered by the server or by supplied zip info; -1 until applyZipInfo sets it, and 0
     * or below means there is nothing newer.
     */
    int newVersion = -1;
    /**
     * 新版本资源的MD5
     */
    String zipMd5 = "";
    /**
     * 新版本的资源包zip下载地址
     */
    String zipUrl = "";

    /**
     * sdcard上的资源缓存文件夹，路径以绝对地址，以'/'结尾
     */
    String sdcardCacheFolder = "";
    /**
     * 私有目录下的资源缓存文件夹，路径以绝对地址，以'/'结尾
     */
    String dataCacheFolder = "";
    /**
     * 资源解压暂存文件夹
     */
    String tempResFolder = "";
    /**
     * 更新json暂存文件夹
     */
    String tempJsonFolder = "";

    private Context appContext;

    /**
     * 本地的资源版本记录包
     */
    GameResPackageData packageData;
    /**
     * 本地已生效的资源版本号
     */
    int localVersion;

    /**
     * Absolute path of the zip that onZipReady accepted; verifyZipAndUnzip reads it.
     */
    String zipLocalPath = "";

    /**
     * 回调事件
     */
    List<GameCacheFetchListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * 资源下载代理对象
     */
    IGameDownloadProxy downloadProxy;

    /**
     * 封装整个状态机流程用Handler thread
     */
    private HandlerThread handlerThread;
    /**
     * Bound to handlerThread's looper, so every status message runs on that one thread in the
     * order it was posted. It is null before initHandler and after releaseHandler, and then
     * setStatus and reportError only record the status.
     */
    private Handler workHandler;
    /**
     * Last status set. start reads it to decide whether to join a running task, answer from a
     * finished one, or begin a new run.
     */
    private int status = CREATED;

    /**
     * Trace of the message codes handled, one appended per message. A full run from a server
     * request gives "012345", and a failure after the download gives "0121000". It is sent as the
     * expand field of the success or error statistic and then reset.
     */
    String statExpand = "";

    /**
     * Download callbacks act only when their URL equals this value, which is set just before
     * startDownload.
     */
    String currentDownloadUrl = "";

    /**
     * Error codes are grouped by stage: 1x for the info request, 2x for the download, 3x for
     * verification and unzip, 4x for updating files and the record, and 5x for the final check.
     * Single-digit codes cover bad input, folder creation and readiness.
     */
    protected static final int RES_INFO_FETCH_FAILED = 10;
    protected static final int RES_INFO_EMPTY_RESPONSE = 11;
    protected static final int RES_INFO_RESPONSE_ERR = 12;
    protected static final int RES_INFO_INVALID_ZIP_URL = 13;
    protected static final int DOWNLOAD_FAILED = 20;
    protected static final int DOWNLOAD_FAILED_PATH_EMPTY = 21;
    protected static final int DOWNLOAD_FAILED_FILE_NOT_EXIST = 22;
    protected static final int DOWNLOAD_FAILED_NOT_STARTED = 23;
    protected static final int CREATE_ZIP_DOWNLOAD_FOLDER_FAILED = 3;
    protected static final int UNZIP_FAILED = 30;
    protected static final int UNZIP_FAILED_EMPTY_PATH = 31;
    protected static final int UNZIP_FAILED_ZIP_NOT_EXIST = 32;
    protected static final int UNZIP_FAILED_MD5_MISMATCH = 33;
    protected static final int UNZIP_FAILED_SIGNATURE_MISMATCH = 34;
    protected static final int UNZIP_FAILED_READ_MANIFEST = 38;
    protected static final int UPDATE_RESOURCES_FAILED_INVALID_JSON = 40;
    protected static final int UPDATE_RESOURCES_FAILED_SAVE_NEW_JSON = 41;
    protected static final int UPDATE_RESOURCES_FAILED_SAVE_TMP_JSON = 42;
    protected static final int VERIFY_FAILED_TOO_MUCH_SHA1_MISMATCH = 50;
    protected static final int VERIFY_FAILED_INVALID_JSON = 51;
    protected static final int INVALID_INPUT_PARAMS = 2;
    protected static final int UPDATE_FAILED_NOT_READY = 4;

    /**
     * Called only under the class lock in getTaskInstance. Folder paths come from
     * H5GameCacheManager, and the record is loaded at once, so getLocalVersion is meaningful
     * before start.
     */
    private H5GameResPackageTask(Context context, String appId, String resName) {
        Context applicationContext = context.getApplicationContext();
        appContext = applicationContext != null ? applicationContext : context;

        this.appId = appId;
        this.resName = resName;
        dataCacheFolder = H5GameCacheManager.getInstance().getDataCacheFolder(appId);
        sdcardCacheFolder = H5GameCacheManager.getInstance().getSdcardCacheFolder(appId);
        tempJsonFolder = H5GameCacheManager.getInstance().getTempJsonFolder(appId);
        tempResFolder = H5GameCacheManager.getInstance().getTempResFolder(appId);
        status = CREATED;

        loadLocalData();
    }

    /**
     * Looks up once without the lock, then checks again and creates inside the lock, so two
     * callers racing on a missing pair end up with a single task.
     */
    public static H5GameResPackageTask getTaskInstance(Context context, String appId,
            String resName) {
        GameResPackageInfo info = new GameResPackageInfo(appId, resName);
        H5GameResPackageTask task = null;
        if (taskCache.containsKey(info)) {
            task = taskCache.get(info);
        }
        if (task == null) {
            synchronized (H5GameResPackageTask.class) {
                task = taskCache.get(info);
                if (task == null) {
                    task = new H5GameResPackageTask(context, appId, resName);
                    taskCache.put(info, task);
                }
            }
        }
        return task;
    }

    /**
     * Ignores null and duplicates, so a listener passed to repeated start calls gets each callback
     * once.
     */
    private void addListener(GameCacheFetchListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Creates the thread and handler once per run. After releaseHandler sets both to null, the
     * next start creates a fresh pair.
     */
    private void initHandler() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("H5GameResPackageHandler");
            handlerThread.start();
            workHandler = new Handler(handlerThread.getLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    // 内部使用，拼接过程
                    statExpand = statExpand + String.valueOf(msg.what);
                    switch (msg.what) {
                        case STARTED:
                            // Reloads the record when it is missing or localVersion no longer
                            // matches it, e.g. after clearCache or a run that failed.
                            if (packageData == null || localVersion < 0
                                    || localVersion != packageData.version) {
                                loadLocalData();
                            }
                            // A target of 0 always asks the server. A positive target equal to
                            // localVersion skips the request and goes straight to the file check:
                            // target 5 with local 5 posts UPDATED, while target 6 with local 5
                            // requests info.
                            if (targetVersion <= 0 || targetVersion != localVersion) {
                                requestResInfo();
                            } else {
                                // 无需更新
                                setStatus(UPDATED);
                            }
                            break;
                        case INFO_GOT:
                            // For example, new 4 with local 5, or new 0, posts UPDATED, and
                            // UPDATED still runs the SHA1 check on the files already cached.
                            if (newVersion <= 0 || newVersion <= localVersion) {
                                // 无需更新，直接进行资源检查
                                setStatus(UPDATED);
                            } else {
                                checkLocalOrDownload();
                            }
                            break;
                        case DOWNLOADED:
                            verifyZipAndUnzip();
                            break;
                        case UNZIPPED:
                            // Stale files are deleted before the new ones move in; moveResFiles
                            // then posts UPDATED or FAILED.
                            removeStaleFiles();
                            moveResFiles();
                            break;
                        // Listeners can get -1 here when no package was ever installed and the
                        // server offers no version.
                        case UPDATED:
                            // 先回调ready，再检查其他资源是否正常
                            for (GameCacheFetchListener listener : listeners) {
                                listener.onGameCacheReady(packageData.version);
                            }
                            checkResourcesIntact();
                            break;
                        case FAILED:
                            // arg1 carries the code that was passed to reportError.
                            int code = msg.arg1;
                            for (GameCacheFetchListener listener : listeners) {
                                listener.onError(code);
                            }
                            // 错误情况下自动销毁资源
                            releaseHandler();
                            break;
                        case FINISHED:
                            GameStatEventInfo info = GameStatEventInfo
                                    .createSuccessStatEvent(STAT_EVENT_TYPE);
                            info.expand = statExpand;
                            statExpand = "";
                            GamePlayerStatistics.getInstance().statGameQuality(info);
                            for (GameCacheFetchListener listener : listeners) {
                                listener.onTaskFinished(packageData.version);
                            }
                            // This runs on the handler thread itself, so quitting the looper takes
                            // effect after this message returns.
                            releaseHandler();
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Sends a trigger statistic tagged with resName and resets the trace for the new run. Supplied
     * info skips the server request and goes straight to INFO_GOT.
     */
    private void handleZipInfo(GameResZipInfo info) {
        GameStatEventInfo triggerInfo = GameStatEventInfo
                .createTriggerStatEvent(STAT_EVENT_TYPE);
        triggerInfo.expand = resName;
        statExpand = "";
        GamePlayerStatistics.getInstance().statGameQuality(triggerInfo);

        initHandler();
        if (info != null) {
            applyZipInfo(info);
        } else {
            setStatus(STARTED);
        }
    }

    /**
     * Version from the installed record, or -1 when there is none.
     */
    public int getLocalVersion() {
        return localVersion;
    }

    public void start(int destVersion, GameCacheFetchListener listener) {
        start(destVersion, null, listener);
    }

    /**
     * Negative and zero targets both become 0, meaning always ask the server. Joining a running
     * task only adds the listener and ignores info. FINISHED answers at once when the installed
     * version meets destVersion, e.g. dest 3 with 5 installed. Otherwise it falls through to
     * default, which starts a new run, as CREATED and FAILED do.
     */
    public void start(int destVersion, GameResZipInfo info, GameCacheFetchListener listener) {
        if (destVersion > 0) {
            targetVersion = destVersion;
        } else {// == 0，走缓存策略，小于0过滤掉
            targetVersion = 0;
        }
        switch (status) {// 任务进行中，和任务已完成，直接回调结果
            case STARTED:
            case INFO_GOT:
            case DOWNLOADED:
            case UNZIPPED:
            case UPDATED:
                // onGameCacheReady has already gone out to the other listeners in this state, so a
                // late joiner gets it directly.
                if (status == UPDATED && listener != null) {
                    listener.onGameCacheReady(packageData.version);
                }
                addListener(listener);
                break;
            case FINISHED:// 任务已经完成了
                if (packageData != null && destVersion <= packageData.version) {
                    // 版本满足
                    if (listener != null) {
                        listener.onTaskFinished(packageData.version);
                    }
                    break;
                }
            default:
                addListener(listener);
                // initHandler must come before reportError so that a handler exists to carry the
                // FAILED message to the listener just added.
                if (!isParamsValid()) {
                    initHandler();
                    reportError(INVALID_INPUT_PARAMS);
                } else {
                    handleZipInfo(info);
                }
                break;
        }
    }

    /**
     * Posting the status code as a message is what moves the chain forward; with no handler only
     * the field changes.
     */
    void setStatus(int status) {
        if (workHandler != null) {
            workHandler.obtainMessage(status).sendToTarget();
        }
        this.status = status;
    }

    /**
     * 记录状态，上报，发message
     * @param errorCode 错误码
     */
    private void reportError(int errorCode) {
        // Sets the field directly instead of using setStatus, so the FAILED message can carry the
        // code in arg1. For example, UNZIP_FAILED (30) is reported as 1530.
        status = FAILED;
        // 上报的错误码为错误码加1500
        GameStatEventInfo info = GameStatEventInfo.createErrorStatEvent(STAT_EVENT_TYPE,
                errorCode + 1500);
        info.expand = statExpand;
        statExpand = "";
        GamePlayerStatistics.getInstance().statGameQuality(info);

        if (workHandler != null) {
            workHandler.obtainMessage(FAILED, errorCode, 0, null).sendToTarget();
        }
    }

    /**
     * Used by start, and as the first clause of isConfigComplete.
     */
    private boolean isParamsValid() {
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(this.resName)
                && appContext != null;
    }

    /**
     * Guard run before the download and before the unzip. It needs a usable new version (0, or
     * above localVersion), all four folders, and the zip URL and MD5. For example, new 5 with
     * local 5 fails, but after clearCache drops local to -1, new 5 passes.
     */
    private boolean isConfigComplete() {
        return isParamsValid() &&
                packageData != null &&
                newVersion >= 0 &&
                (newVersion <= 0 || newVersion > localVersion) && // 确保新包版本号有意义
                !TextUtils.isEmpty(sdcardCacheFolder) &&
                !TextUtils.isEmpty(dataCacheFolder) &&
                !TextUtils.isEmpty(tempResFolder) &&
                !TextUtils.isEmpty(tempJsonFolder) &&
                !TextUtils.isEmpty(zipUrl) &&
                !TextUtils.isEmpty(zipMd5);
    }

    /**
     * 加载本地资源资料
     */
    void loadLocalData() {
        // The path is built by string concatenation, which relies on dataCacheFolder ending with
        // '/'.
        File destFile = new File(dataCacheFolder + this.resName + ".json");
        packageData = readLocalPackage(destFile);
        localVersion = packageData.version;
        // 要考虑到格式错误的情况，因为本地拿到的数据可能是损坏的
        if (localVersion < 0 && destFile.exists()) {
            GameFileUtils.deleteQuietly(destFile);
        }
    }

    /**
     * 请求远端资源包信息
     */
    void requestResInfo() {
        // localVersion is sent so the server can compare versions. The reply comes back through
        // the IGameRequestCallback methods below, which either apply zip info or report an error.
        H5GameResRequest request = new H5GameResRequest();
        // 设置请求参数
        request.appId = appId;
        request.localResVer = localVersion;
        request.resName = this.resName;
        GameWupRequestProxy.requestH5GameRes(request, this);
    }

    /**
     * Shared by supplied info and server replies. It posts INFO_GOT so the version decision runs
     * on the handler thread.
     */
    private void applyZipInfo(GameResZipInfo info) {
        if (info.dropLocal) {// 服务器要求删除本地资源
            // The cache is cleared before newVersion is set. packageData is emptied and
            // localVersion drops to -1, so any positive version the server gives is downloaded.
            clearCache();
        }
        this.newVersion = info.version;
        this.zipUrl = info.url;
        this.zipMd5 = info.md5;
        setStatus(INFO_GOT);
    }

    /**
     * 先写到临时目录中防止写一半写失败
     */
    private File writeTempJson() throws JSONException {
        // Returns null when isConfigComplete fails or the write throws; moveResFiles turns null
        // into UPDATE_RESOURCES_FAILED_SAVE_TMP_JSON and otherwise renames this file over the real
        // record.
        File result = null;
        if (isConfigComplete()) {
            File tempFolder = new File(this.tempJsonFolder);
            if (!tempFolder.exists()) {
                tempFolder.mkdirs();
            }
            File tempFile = new File(tempFolder, this.resName + ".json");
            byte[] data = packageData.toJson().toString().getBytes();

            BufferedOutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(tempFile), 4096);
                out.write(data);
                result = tempFile;
            } catch (IOException e) {
                // do nothing
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }
        return result;
    }

    /**
     * 触发下载：
     * 1、本地下载目录存在资源包且MD5校验通过，直接回调完成
     * 2、下载代理中已有下载好的文件且校验通过，直接复用并回调完成
     * 3、否则启动下载，并等待下载回调
     */
    void checkLocalOrDownload() {
        // Ends in one of four ways: reuse the zip already in the download folder, reuse the
        // proxy's file, start a download, or report an error. Each success path reaches
        // onZipReady, which posts DOWNLOADED.
        if (!isConfigComplete()) {
            // report and return
            reportError(UPDATE_FAILED_NOT_READY);
        } else {
            // 确保资源包下载目录存在
            File folder = new File(
                    H5GameCacheManager.getInstance().getZipDownloadFolder());
            if (!folder.exists() && !folder.mkdirs()) {
                // 目录创建失败
                reportError(CREATE_ZIP_DOWNLOAD_FOLDER_FAILED);
            } else {
                // 尝试拿到下载path
                final String url = zipUrl;
                if (TextUtils.isEmpty(url)) {
                    reportError(RES_INFO_INVALID_ZIP_URL);
                } else {
                    final String downloadPath = H5GameCacheManager.getInstance().getZipDownloadFolder();
                    // For example, appId "g1", resName "core" and newVersion 3 give
                    // "g1_core_3.zip", so each version gets its own file name.
                    final String filename = this.appId + "_" + this.resName + "_" + this.newVersion + ".zip";
                    final File localFile = new File(downloadPath, filename);
                    if (localFile.exists() && localFile.isFile()) {
                        // 已存在，检查一下看看爽不爽
                        if (H5GameCacheUtils.checkResFileMd5(localFile, this.zipMd5)) {
                            // 考虑立即回调
                            for (GameCacheFetchListener listener : listeners) {
                                listener.onDownloadFinished();
                            }
                            // 成功，直接到下一步
                            onZipReady(localFile.getAbsolutePath());
                            return;
                        } else {
                            // 非法，删除下载文件
                            GameFileUtils.deleteQuietly(localFile);
                        }
                    }

                    // 启动下载
                    if (downloadProxy == null) {
                        // Fetched on first need and kept for later runs of this task.
                        downloadProxy = GameBaseFacilityFactory.getInstance().getDownloadProxy();
                    }

                    // Asks the proxy for any file it already holds for this URL; the answer
                    // decides between reuse and a new download.
                    downloadProxy.checkFileDownloaded(url, new ValueCallback<File>() {

                        @Override
                        public void onReceiveValue(File value) {
                            handleFile(value);
                        }

                        public void handleFile(File file) {
                            // 代理引擎提供回调
                            if (file == null || localFile.equals(file) || !file.exists() || !file.isFile()
                                    || !H5GameCacheUtils.checkResFileMd5(file, zipMd5)) {
                                // 新下载
                                downloadStartTime = System.currentTimeMillis();
                                currentDownloadUrl = url;

                                // When startDownload returns false, the timer is reset so no cost
                                // is reported and the run fails. Otherwise results arrive through
                                // the IGameDownloadListener methods below.
                                if (!downloadProxy.startDownload(url, filename, downloadPath, H5GameResPackageTask.this)) {
                                    downloadStartTime = 0;
                                    reportError(DOWNLOAD_FAILED_NOT_STARTED);
                                }
                            } else {
                                // 复用之前载体的下载
                                // 已存在，检查一下看看爽不爽
                                // 考虑立即回调
                                for (GameCacheFetchListener listener : listeners) {
                                    listener.onDownloadFinished();
                                }
                                // 成功，直接到下一步
                                onZipReady(file.getAbsolutePath());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Entry to the unzip stage for all three zip sources. The download cost statistic (kind 0) is
     * sent at most once, because the timer is reset here.
     */
    void onZipReady(String path) {
        if (downloadStartTime > 0) {
            GameStatEventInfo info = GameStatEventInfo.createCostStatEvent(STAT_EVENT_TYPE,
                    0, System.currentTimeMillis() - downloadStartTime);
            GamePlayerStatistics.getInstance().statGameQuality(info);
            downloadStartTime = 0;
        }
        this.zipLocalPath = path;
        setStatus(DOWNLOADED);
    }

    /**
     * 下载完成或者获取资源下载location之后初始化下载，下载完成之后调用此校验zip包并进行解压
     */
    void verifyZipAndUnzip() {
        // Checks run in order: config, path, existence, MD5, then zip signature. The first failure
        // reports its code and stops the run.
        if (!isConfigComplete()) {
            // report and return
            reportError(UPDATE_FAILED_NOT_READY);
        } else if (TextUtils.isEmpty(zipLocalPath)) {
            reportError(UNZIP_FAILED_EMPTY_PATH);
        } else {
            File zipFile = new File(zipLocalPath);
            if (!zipFile.exists()) {
                reportError(UNZIP_FAILED_ZIP_NOT_EXIST);
            } else if (!H5GameCacheUtils.checkResFileMd5(zipFile, this.zipMd5)) {
                reportError(UNZIP_FAILED_MD5_MISMATCH);
            } else if (!H5GameCacheUtils.checkZipSign(zipFile)) {
                reportError(UNZIP_FAILED_SIGNATURE_MISMATCH);
            } else {
                int resCount = 0;
                JarFile jarFile = null;
                // 文件通过验证，开始解压
                try {
                    // The manifest sizes the progress reports and records each file's SHA1 in
                    // packageData before any file is written. A jar with no manifest makes
                    // getManifest return null, which is caught here as UNZIP_FAILED_READ_MANIFEST.
                    jarFile = new JarFile(zipLocalPath);
                    Manifest manifest = jarFile.getManifest();
                    if (manifest.getEntries() != null) {
                        resCount = manifest.getEntries().size();
                    }
                    collectManifestSha1(manifest);
                } catch (Throwable e) {
                    reportError(UNZIP_FAILED_READ_MANIFEST);
                    return;
                } finally {
                    if (jarFile != null) {
                        try {
                            jarFile.close();
                        } catch (IOException e) {
                            // do nothing
                        }
                    }
                }
                unzipFile(zipFile, new File(tempResFolder), resCount);
            }
        }
    }

    /**
     * 通用的解压ZIP包到某一个文件夹的方法
     * @param zipFile 目标ZIP包文件File
     * @param unzipFolder 解压到的文件夹
     * @param filesCount Manifest中记录的文件数，用于计算解压进度
     */
    private void unzipFile(File zipFile, File unzipFolder, int filesCount) {
        // Sends onStartUnzip, then extracts each regular entry into unzipFolder. Only after every
        // entry is written does it stamp packageData with newVersion and post UNZIPPED; any
        // exception reports UNZIP_FAILED and leaves the version unchanged.
        unzipStartTime = System.currentTimeMillis();
        for (GameCacheFetchListener listener : listeners) {
            listener.onStartUnzip();
        }
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(
                    new FileInputStream(zipFile)));
            ZipEntry ze;
            int count;
            int unzippedCount = 0;
            byte[] buffer = new byte[32768];
            // The prefix is canonical and ends with a separator, so a sibling folder such as
            // "/tmp/res2" is not taken to be inside "/tmp/res".
            String folderPrefix = unzipFolder.getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                if ("../".equals(ze.getName())) {
                    continue;
                }
                if (ze.isDirectory()) {
                    // 如果是目录
                    File dir = new File(unzipFolder, ze.getName());
                    dir.mkdirs();
                    continue;
                }
                String name = ze.getName();
                // META-INF holds the jar manifest and signature files, which are not game
                // resources.
                if (TextUtils.isEmpty(name) || name.startsWith("META-INF")) {
                    continue;
                }
                File unzippedFile = new File(unzipFolder, name);
                // 跳过会写到解压目录之外的条目
                if (!unzippedFile.getCanonicalPath().startsWith(folderPrefix)) {
                    continue;
                }
                // Parent folders are created here because an entry's directory entry may come
                // later or be absent.
                unzippedFile.getParentFile().mkdirs();
                // Opened without append, so a leftover temp file of the same name is overwritten.
                BufferedOutputStream out = new BufferedOutputStream(
                        new FileOutputStream(unzippedFile, false),
                        32768);
                try {
                    while ((count = zis.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    // Rethrown so the outer catch reports UNZIP_FAILED; the finally still closes
                    // this file first.
                    throw e;
                } finally {
                    try {
                        out.close();
                    } catch (Exception e) {
                        throw e;
                    }
                }
                unzippedCount++;
                // With 100 files, filesCount / 10 is 10, so progress is reported after 10, 20, ...
                // 100 files (10% to 100%). With fewer than 10 files every file reports, e.g. 4
                // files give 25, 50, 75 and 100.
                if (filesCount < 10
                        || (filesCount - unzippedCount) % (filesCount / 10) == 0) {
                    for (GameCacheFetchListener listener : listeners) {
                        listener.onUnzipProgress(unzippedCount * 100
                                / filesCount);
                    }
                }
            }// end while
            // 全部文件解压成功的情况下修改版本号
            packageData.version = newVersion;
            // Cost statistic of kind 1, measuring the unzip time.
            GameStatEventInfo info = GameStatEventInfo.createCostStatEvent(STAT_EVENT_TYPE,
                    1, System.currentTimeMillis() - unzipStartTime);
            GamePlayerStatistics.getInstance().statGameQuality(info);
            for (GameCacheFetchListener listener : listeners) {
                listener.onUnzipFinished();
            }
            // 触发下一步
            setStatus(UNZIPPED);
        } catch (Exception e) {
            reportError(UNZIP_FAILED);
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Merges digests into the existing map, so paths from earlier versions stay until
     * removeStaleFiles drops them. resources.list is skipped as it is the path list itself. The
     * full path set is then shared with H5GameCacheManager.
     */
    private void collectManifestSha1(Manifest manifest) {
        Map<String, Attributes> shaEntries = manifest.getEntries();
        Attributes.Name sha1Key = new Attributes.Name("SHA1-Digest");
        String resSha1;
        for (String path : shaEntries.keySet()) {
            if ("resources.list".equals(path)) {
                continue;
            }
            Attributes attributes = shaEntries.get(path);
            if (attributes != null) {
                // 优先取SHA1-Digest，否则取第一个名字包含sha1的属性
                if (attributes.containsKey(sha1Key)) {
                    resSha1 = attributes.getValue(sha1Key);
                } else {
                    resSha1 = "";
                    // Fallback when SHA1-Digest is absent: the first attribute whose name contains
                    // "sha1" in any case, e.g. "Res-Sha1", supplies the digest.
                    for (Object key : attributes.keySet()) {
                        if (key != null && key instanceof Attributes.Name) {
                            if (key.toString().toLowerCase().contains("sha1")) {
                                resSha1 = attributes.getValue((Attributes.Name) key);
                                break;
                            }
                        }
                    }
                }
                if (TextUtils.isEmpty(resSha1) || TextUtils.isEmpty(path)) {
                    // do nothing
                } else if (!isInsideFolder(sdcardCacheFolder, path)
                        || !isInsideFolder(tempResFolder, path)) {
                    // 跳过指向缓存目录之外的条目
                } else {
                    // 记录SHA1Value
                    packageData.resourceSha1Map.put(path, resSha1);
                }
            }
        }
        // 记录迁移到公共缓存层
        H5GameCacheManager.getInstance().updatePathSet(appId, packageData.resourceSha1Map.keySet());
    }

    /**
     * Joins folder and path by concatenation, so folder must end with a separator. For example,
     * folder "/sd/g1/" with path "../x" resolves to "/sd/x", which lacks the "/sd/g1/" prefix, so
     * the result is false. IO errors also give false.
     */
    private static boolean isInsideFolder(String folder, String relativePath) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder + relativePath).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 根据最新资源清单，移除本地的相对应的多余资源文件
     */
    boolean removeStaleFiles() {
        // Uses resources.list from the new zip. Each recorded path that is not listed is deleted
        // from the sdcard cache, and is dropped from the record only if the delete succeeded.
        // Returns false when there is no record, no list, or any error; the handler ignores the
        // result.
        if (packageData == null) {
            return false;
        }
        // 取出最新资源清单
        File resListFile = new File(tempResFolder + "resources.list");
        if (!resListFile.exists()) {
            // 不存在资源清单
            return false;
        } else {
            try {
                // 读取文件及内容
                String content = GameFileUtils.readFileContent(resListFile);
                // 多系统兼容的，按行分割文件数组
                String[] paths = content.split("\\r?\\n");
                // 转化成为set存储
                Set<String> pathHashSet = new HashSet<>();
                for (String path : paths) {
                    pathHashSet.add(path.trim());
                }
                // 找出本地记录中不在最新资源清单里的资源
                Set<String> droppedPaths = new HashSet<>();
                for (String path : packageData.resourceSha1Map.keySet()) {
                    if (!pathHashSet.contains(path)) {
                        droppedPaths.add(path);
                    }
                }
                // 删除这些数组中存在，但是不在资源描述清单表里面的多余的文件
                for (String path : droppedPaths) {
                    if (isInsideFolder(sdcardCacheFolder, path)
                            && GameFileUtils.deleteQuietly(new File(sdcardCacheFolder + path))) {
                        // 删除成功一个，就在资源清单中删除一条记录
                        packageData.resourceSha1Map.remove(path);
                    }
                }
                // 已经删除了部分，则部分更新到公共缓存层
                H5GameCacheManager.getInstance().dropPath(appId, droppedPaths);
                return true;
            } catch (Throwable e) {
                // do nothing
            }
        }
        return false;
    }

    /**
     * 将临时目录的文件移动并替换到缓存目录
     */
    void moveResFiles() {
        // packageData.version equals newVersion only after unzipFile has finished, so this rejects
        // a record from an unzip that did not complete.
        if (packageData == null || packageData.version != newVersion) {
            reportError(UPDATE_RESOURCES_FAILED_INVALID_JSON);
            return;
        }
        // 解压完成并且MD5校验完成，直接覆盖本地文件。
        for (String resPath : packageData.resourceSha1Map.keySet()) {// 遍历解压出的HashMap
            // Both folders are checked because the path is read from one and written to the other.
            if (!isInsideFolder(tempResFolder, resPath) || !isInsideFolder(sdcardCacheFolder, resPath)) {
                continue;
            }
            File resFile = new File(tempResFolder + resPath);// 解压出的资源文件
            // Paths recorded by earlier versions but absent from this zip have no temp file, so
            // their current copy is kept.
            if (!resFile.exists()) {
                // 资源不存在则跳过
                continue;
            }
            // 存在就移动到最终目录
            File destFile = new File(sdcardCacheFolder + resPath);// 目标资源文件
            File upperFolder = destFile.getParentFile();// 取出文件夹
            if (!upperFolder.exists()) {
                upperFolder.mkdirs();// 创建不存在的文件夹
            }
            // The rename result is not checked here; checkResourcesIntact later deletes and counts
            // any file that did not arrive intact.
            GameFileUtils.renameTo(resFile, destFile);// 移动并替换文件
        }

        try {
            // The record is replaced only after the files are moved, so an interruption before
            // this point leaves the old version number on disk.
            File tempJsonFile = writeTempJson();
            if (tempJsonFile != null && tempJsonFile.exists()) {
                // 确保已经写入资源并校验通过的（含老版本的）下才更新本地资源包版本记录
                File dest = new File(dataCacheFolder, resName + ".json");
                File upperFolder = dest.getParentFile();// 取出文件夹
                if (!upperFolder.exists()) {
                    upperFolder.mkdirs();// 创建不存在的文件夹
                }
                boolean writeResult = GameFileUtils.renameTo(tempJsonFile, dest);
                if (writeResult) {
                    // 同步本地版本号
                    this.localVersion = packageData.version;
                    setStatus(UPDATED);
                } else {
                    reportError(UPDATE_RESOURCES_FAILED_SAVE_NEW_JSON);
                }
            } else {
                reportError(UPDATE_RESOURCES_FAILED_SAVE_TMP_JSON);
            }
        } catch (JSONException e) {
            reportError(UPDATE_RESOURCES_FAILED_SAVE_NEW_JSON);
        }
    }

    /**
     * 校验大多数资源内容是否正常（子任务全部完成回调之前）
     */
    void checkResourcesIntact() {
        // Deletes every recorded file that is missing or fails its SHA1 check, even when the run
        // passes. The run fails only when fewer than half match, using integer halving: with 7
        // entries, 3 matches pass and 2 fail. An empty map passes.
        if (packageData == null) {
            reportError(VERIFY_FAILED_INVALID_JSON);
        } else {
            int totalCount = 0;
            int matchedCount = 0;
            String resSha1;
            for (String path : packageData.resourceSha1Map.keySet()) {
                ++totalCount;
                resSha1 = packageData.resourceSha1Map.get(path);
                File file = new File(sdcardCacheFolder + path);
                if (!file.exists() || !H5GameCacheUtils.checkResFileSha1(file, resSha1)) {
                    GameFileUtils.deleteQuietly(file);
                } else {
                    matchedCount++;
                }
            }
            if (matchedCount < totalCount / 2) {
                // 大面积sha1不匹配
                reportError(VERIFY_FAILED_TOO_MUCH_SHA1_MISMATCH);
                // This follows the posted FAILED message, which is handled later on this same
                // thread, so the cache is already empty when listeners get onError.
                clearCache();
            } else {
                setStatus(FINISHED);
            }
        }
    }

    /**
     * 清空本地资源文件及资源包记录
     */
    private void clearCache() {
        // Deletes every recorded file and the record file, then packageData.clear drops
        // localVersion to -1, so any positive version counts as new. Temp folders are left for
        // releaseHandler; it does nothing when packageData is null.
        if (packageData != null) {
            // 清除传统资源文件
            for (String path : packageData.resourceSha1Map.keySet()) {
                GameFileUtils.deleteQuietly(new File(sdcardCacheFolder + path));
            }
            // 清除资源包资料包
            GameFileUtils.deleteQuietly(new File(dataCacheFolder, resName + ".json"));
            packageData.clear();// 清理本地记录
            localVersion = packageData.version;
        }
    }

    /**
     * 从JSON文件读取访问文件下的Json资源文件描述信息
     * @param destFile 本地资源包记录文件
     */
    private GameResPackageData readLocalPackage(File destFile) {
        // Returns an empty record (version -1) when the file is absent or not a regular file, and
        // swallows read and parse errors. On success the paths are shared with H5GameCacheManager.
        GameResPackageData result = new GameResPackageData();
        if (destFile.exists() && destFile.isFile()) {// 判断存在
        } else {
            return result;
        }
        try {
            String content = GameFileUtils.readFileContent(destFile);
            JSONObject root = new JSONObject(content);
            result.loadFromJson(root);
            // 记录到公共缓存层
            H5GameCacheManager.getInstance().updatePathSet(appId, result.resourceSha1Map.keySet());
        } catch (Throwable e) {
            // do nothing
        }
        return result;
    }

    /**
     * Called on the handler thread from FAILED and FINISHED. It clears listeners, so each later
     * start must pass its listener again, and deletes both temp folders. The status field is not
     * reset, so the next start sees FAILED or FINISHED and begins a new run when needed.
     */
    void releaseHandler() {
        this.listeners.clear();
        // 退出前清除目录，防止占用过大
        GameFileUtils.deleteQuietly(new File(tempJsonFolder));
        GameFileUtils.deleteQuietly(new File(tempResFolder));
        if (handlerThread != null) {
            try {
                workHandler.removeMessages(CREATED);
                workHandler.removeMessages(STARTED);
                workHandler.removeMessages(INFO_GOT);
                workHandler.removeMessages(DOWNLOADED);
                workHandler.removeMessages(UNZIPPED);
                workHandler.removeMessages(UPDATED);
                workHandler.removeMessages(FAILED);
                // 结束消息
                handlerThread.getLooper().quit();
            } catch (Throwable e) {
                // silent
            }
            workHandler = null;
            handlerThread = null;
        }
    }

    @Override
    public void onDownloadStart(String url) {
        // The URL check ignores callbacks for other downloads that share the proxy.
        if (!TextUtils.isEmpty(url) && url.equals(currentDownloadUrl)) {
            for (GameCacheFetchListener listener : listeners) {
                listener.onStartDownload();
            }
        }
    }

    @Override
    public void onDownloadProgress(String url, int progress) {
        if (!TextUtils.isEmpty(url) && url.equals(currentDownloadUrl)) {
            for (GameCacheFetchListener listener : listeners) {
                listener.onDownloadProgress(progress);
            }
        }
    }

    @Override
    public void onDownloadCompleted(String url, String path, String fileName) {
        // Only the file's existence is checked here; MD5 and signature checks happen in
        // verifyZipAndUnzip after DOWNLOADED.
        if (!TextUtils.isEmpty(url) && url.equals(currentDownloadUrl)) {
            if (TextUtils.isEmpty(path) || TextUtils.isEmpty(fileName)) {
                reportError(DOWNLOAD_FAILED_PATH_EMPTY);
            } else {
                File file = new File(path, fileName);
                if (!file.exists()) {
                    reportError(DOWNLOAD_FAILED_FILE_NOT_EXIST);
                } else {
                    // success
                    for (GameCacheFetchListener listener : listeners) {
                        listener.onDownloadFinished();
                    }
                    onZipReady(file.getAbsolutePath());
                }
            }
        }
    }

    @Override
    public void onDownloadFailed(String url) {
        if (!TextUtils.isEmpty(url) && url.equals(currentDownloadUrl)) {
            reportError(DOWNLOAD_FAILED);
        }
    }

    @Override
    public void onServiceNotAvailable(H5GameResRequest request) {
        // A missing service and a failed request both report RES_INFO_FETCH_FAILED (10).
        reportError(RES_INFO_FETCH_FAILED);
    }

    @Override
    public void onRequestFailed(H5GameResRequest request, int ret, String msg) {
        reportError(RES_INFO_FETCH_FAILED);
    }

    @Override
    public void onResponseFailed(H5GameResRequest request, int rspRet, String rspMsg) {
        reportError(RES_INFO_RESPONSE_ERR);
    }

    @Override
    public void onReceivedResult(H5GameResRequest request, H5GameResResponse result) {
        // Only a null result counts as empty. Any nonzero validFlag sets dropLocal, which makes
        // applyZipInfo clear the local cache before the new version is applied.
        if (result == null) {
            reportError(RES_INFO_EMPTY_RESPONSE);
        } else {
            GameResZipInfo info = new GameResZipInfo();
            info.version = result.newResVer;
            info.url = result.newResZipUrl;
            info.md5 = result.newResZipMd5;
            info.dropLocal = result.validFlag != 0;
            applyZipInfo(info);
        }
    }
}
