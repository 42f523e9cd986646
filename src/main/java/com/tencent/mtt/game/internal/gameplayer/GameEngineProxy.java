/*
 * Adapts a game engine runtime to a GamePlayer: it answers the engine's path queries, handles its
 * status messages, and forwards its account, payment and share requests. The constructor reads the
 * data and sdcard roots from game storage once, and the path queries and cache methods build every
 * path from those prefixes. Jar and library paths come later through setJarSoPath. Most request
 * methods post their work to the UI thread and pass the proxy's typed result through
 * JsonResultCallback, which turns it into a JSONObject for the engine's callback. Cache deletion
 * renames directories first, then removes them on a background thread.
 */
package com.tencent.mtt.game.internal.gameplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.tencent.mtt.game.base.GameBaseFacilityFactory;
import com.tencent.mtt.game.base.interfaces.IGameStorage;
import com.tencent.mtt.game.base.utils.GameFileUtils;
import com.tencent.mtt.game.export.IGamePlayerService;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.internal.gameplayer.utils.ThreadUtils;
import com.tencent.smtt.gameengine.IGameEngineRuntimeProxy;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GameEngineProxy implements IGameEngineRuntimeProxy {
    static String TAG = "GameEngineProxy";
    GamePlayer gamePlayer;
    /**
     * Created lazily on the first setOption call and stays null until then; a repeated name
     * overwrites its earlier value.
     */
    private HashMap<String, String> options;
    private String gameEngineName;
    /**
     * These prefixes default to the empty string and are filled only when the constructor gets a
     * non-null context, so without one the cache paths become relative, such as "res/123".
     */
    private String cacheDirInSdcard = "";
    private String cacheDir = "";
    private String tokenDir = "";
    private String dexDir = "";
    private String libDir;
    /**
     * Holds the last progress value that parsed, so a bad progress message can show it again.
     */
    private int loadingProgress;
    private Context context;
    private String jarPath;
    private IGameStorage storage;
    private boolean gameRunning;
    private boolean gamePaused;

    public GameEngineProxy(GamePlayer gamePlayer, Context c, String gameEngineName) {
        super();
        this.gamePlayer = gamePlayer;
        this.context = c;

        // Storage must be set before initPaths, which reads its root paths.
        storage = GameBaseFacilityFactory.getInstance().getStorage(context);

        setGameEngineName(gameEngineName);
        initPaths(c);
    }

    /**
     * Each prefix is a storage root plus a fixed folder name ending in "/". Only the cache has a
     * second copy under the sdcard root; token and dex exist only under the data root.
     */
    private void initPaths(Context c) {
        if (c != null) {
            tokenDir = storage.getRootGamePathInData() + "game_token/";
            cacheDir = storage.getRootGamePathInData() + "game_cache/";
            cacheDirInSdcard = storage.getRootGamePathInSdcard() + "game_cache/";
            dexDir = storage.getRootGamePathInData() + "game_dex/";
        }
    }

    public GamePlayer getGamePlayer() {
        return gamePlayer;
    }

    public void setGameEngineName(String gameEngineName) {
        this.gameEngineName = gameEngineName;
    }

    /**
     * 设置游戏的一些option
     *
     * @param name
     * @param value
     */
    public void setOption(String name, String value) {
        if (options == null) {
            options = new HashMap<String, String>();
        }

        options.put(name, value);
    }

    /**
     *  只检查目录下是否有文件
     */
    public boolean cacheExist(String type, String lastModify) {
        // Checks the sdcard copy first, then the data copy, and returns true as soon as either is
        // a directory with at least one entry. An empty or missing directory counts as absent. For
        // type "res" and lastModify "123" it looks at cacheDirInSdcard + "res/123".
        File file = new File(cacheDirInSdcard + type + File.separator + lastModify);

        if (file != null && file.exists() && file.isDirectory()) {
            File[] entries = file.listFiles();

            if (entries != null && entries.length > 0) {
                return true;
            }
        }

        file = new File(cacheDir + type + File.separator + lastModify);

        if (file != null && file.exists() && file.isDirectory()) {
            File[] entries = file.listFiles();

            if (entries != null && entries.length > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * 删除指定type和lastModify的缓存目录
     *
     * @param type
     * @param lastModify
     */
    void deleteCacheEntry(String type, String lastModify) {
        // For each of the two roots, the directory is moved to its name plus the current millis
        // before the recursive delete. This frees the original path at once. Exceptions from
        // GameFileUtils.delete are ignored, and the last delete() removes the renamed directory
        // itself.
        File file = new File(cacheDirInSdcard + type + File.separator + lastModify);

        if (file != null && file.exists() && file.isDirectory()) {
            String newName = cacheDirInSdcard + type + File.separator + lastModify + System.currentTimeMillis();
            File newFile = new File(newName);
            file.renameTo(newFile);

            try {
                GameFileUtils.delete(newFile.getAbsoluteFile());
            } catch (Exception e) {
            }

            newFile.delete();
        }

        file = new File(cacheDir + type + File.separator + lastModify);

        if (file != null && file.exists() && file.isDirectory()) {
            String newName = cacheDir + type + File.separator + lastModify + System.currentTimeMillis();
            File newFile = new File(newName);
            file.renameTo(newFile);

            try {
                GameFileUtils.delete(newFile.getAbsoluteFile());
            } catch (Exception e) {
            }

            newFile.delete();
        }
    }

    /**
     * 删除指定type和lastModify的缓存目录
     *
     * @param type
     * @param lastModify
     */
    public void deleteCache(final String type, final String lastModify) {
        // Runs the deletion on its own named thread and returns at once, with no way to learn when
        // it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteCacheEntry(type, lastModify);
            }
        }, "deleteCache").start();
    }

    /**
     * 删除所有的缓存
     */
    public void deleteAllCache() {
        File oldCacheDirInSdcard = new File(cacheDirInSdcard);
        File oldCacheDir = new File(cacheDir);

        // A final array lets the Runnable read the renamed directories; a slot left null means
        // that root had no cache directory and is skipped.
        final File[] toDelete = {null, null};

        if (oldCacheDirInSdcard != null && oldCacheDirInSdcard.exists() && oldCacheDirInSdcard.isDirectory()) {
            // This drops the last two characters of the sdcard prefix, then adds the millis and a
            // separator. For example, ".../game_cache/" becomes ".../game_cach12345/", which is
            // created before the old directory is renamed onto it.
            String tmp = cacheDirInSdcard.substring(0, cacheDirInSdcard.length() - 2);
            tmp = tmp + System.currentTimeMillis() + File.separator;
            File newName = new File(tmp);
            newName.mkdir();

            if (!newName.exists()) {

            }

            oldCacheDirInSdcard.renameTo(newName);
            toDelete[0] = newName;
        }

        if (oldCacheDir != null && oldCacheDir.exists() && oldCacheDir.isDirectory()) {
            // The data cache is renamed by appending the millis to its path without the trailing
            // separator, making a sibling directory name.
            File newName = new File(cacheDir.substring(0, cacheDir.length() - 1) + System.currentTimeMillis());
            oldCacheDir.renameTo(newName);
            toDelete[1] = newName;
        }

        // The renames above run on the caller's thread, so both original paths are already free
        // when this method returns; only the recursive deletes run in the background.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 2; i++) {
                    if (toDelete[i] != null) {
                        try {
                            GameFileUtils.delete(toDelete[i].getAbsoluteFile());
                        } catch (Exception e) {

                        }

                        toDelete[i].delete();
                    }
                }
            }
        }, "deleteAllCache").start();
    }

    public boolean isGameRunning() {
        return gameRunning;
    }

    public boolean isGamePaused() {
        return gamePaused;
    }

    @Override
    public Object x5GamePlayer_get_value(String key) {
        Object res = null;

        // Keys are matched case-insensitively, except "jarPath", which must match exactly. Unknown
        // keys give null. "version" returns the boxed Integer 63.
        if (key.equalsIgnoreCase("version")) {
            return 63;
        } else if (key.equalsIgnoreCase("SoPath") || key.equalsIgnoreCase("LibDir")) {
            // Both keys give the same library directory, which stays null until setJarSoPath is
            // called.
            res = libDir;
        } else if (key.equalsIgnoreCase("TokenDir")) {
            // The token, sdcard cache and data cache paths are per engine: the shared root plus
            // gameEngineName plus a separator.
            res = tokenDir + gameEngineName + File.separator;
        } else if (key.equalsIgnoreCase("CacheDirInSdcard")) {
            // Creates a ".nomedia" entry in the sdcard cache root on each query where it is
            // missing. Its presence makes Android's media scanner skip the folder.
            File nomediaFile = new File(cacheDirInSdcard + ".nomedia");

            if (!nomediaFile.exists()) {
                nomediaFile.mkdirs();
            }

            res = cacheDirInSdcard + gameEngineName + File.separator;
        } else if (key.equalsIgnoreCase("CacheDir")) {
            res = cacheDir + gameEngineName + File.separator;
        } else if (key.equals("jarPath")) {
            res = jarPath;
        } else if (key.equalsIgnoreCase("DexDir")) {
            // Unlike the token and cache paths, this gives the shared dex root without the engine
            // name. It creates the directory with mkdir, so only the last level is made.
            res = dexDir;
            File file = new File(dexDir);

            if (!file.exists()) {
                try {
                    file.mkdir();
                } catch (Exception e) {
                }
            }
        }

        return res;
    }

    @Override
    public void x5GamePlayer_stop_game_engine() {
        // Shuts the game down by delegating to the player's exit.
        gamePlayer.exit();
    }

    /**
     * Must be called before the engine asks for "jarPath", "SoPath" or "LibDir"; until then those
     * return null.
     */
    public void setJarSoPath(String jarPath, String libPath) {
        this.jarPath = jarPath;
        this.libDir = libPath;
    }

    @Override
    public Object x5GamePlayer_invoke_Method(String method, Bundle args) {
        Object res = null;

        if ("loadUrl".equals(method)) {
            if (gamePlayer == null || gamePlayer.getGamePlayerClient() == null || args == null) {
                res = false;
            } else {
                String jsonStr = args.getString("data");

                try {
                    JSONObject json = new JSONObject(jsonStr);
                    String url = json.optString("url", "");

                    if (!TextUtils.isEmpty(url)) {
                        res = gamePlayer.getGamePlayerClient().doOpenUrl(url,
                                gamePlayer.getRunningGame());
                    } else {
                        res = false;
                    }
                } catch (JSONException e) {
                    res = false;
                }

            }
        }

        return res;
    }

    @Override
    public void x5GamePlayer_logout(final JSONObject params, final ValueCallback<JSONObject> callback) {
        // Posts to the UI thread; the login proxy's result goes through JsonResultCallback so the
        // engine receives a JSONObject.
        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                gamePlayer.getLoginProxy().logout(params, new JsonResultCallback(callback,
                                "logout"));
            }
        });
    }

    @Override
    public void x5GamePlayer_login(final JSONObject params, final ValueCallback<JSONObject> callback) {
        // Adds the game's name, icon URL and run URL to the caller's params object in place before
        // posting. If a put throws JSONException, that key is left out and login still proceeds.
        try {
            params.put("gameName", gamePlayer.getGameInfo().gameName);
            params.put("gameIconUrl", gamePlayer.getGameInfo().gameIconUrl);
            params.put("game_run_url", gamePlayer.getGameInfo().runUrl);
        } catch (JSONException e) {
        }

        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Both entry points are overridden, so a result from either path reaches
                // sendLoginResult. That method hands the JSON to the engine first and then records
                // the user id with statistics. A null result reaches neither, because composeJSON
                // on null throws inside sendResult and is swallowed.
                gamePlayer.getLoginProxy().login(params, new JsonResultCallback(callback, "login") {

                    @Override
                    public void sendResult(IGamePlayerService.Jsonifyable jsonObj) {
                        sendLoginResult((IGamePlayerService.LoginResult) jsonObj);
                    }

                    @Override
                    public void onReceiveValue(Object value) {
                        sendLoginResult((IGamePlayerService.LoginResult) value);
                    }

                    public void sendLoginResult(IGamePlayerService.LoginResult jsonObj) {
                        super.sendResult(jsonObj);

                        if (jsonObj != null) {
                            GamePlayerStatistics.getInstance().registerQbOpenId(jsonObj.userId);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void x5GamePlayer_refresh_token(final JSONObject params, final ValueCallback<JSONObject> callback) {
        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Same pattern as logout: run on the UI thread, tag the wrapper with the request
                // name, and convert the proxy result to JSON.
                gamePlayer.getLoginProxy().refreshToken(params, new JsonResultCallback(callback, "refresh_token"));
            }
        });
    }

    @Override
    public void x5GamePlayer_get_game_friends(final JSONObject params, final ValueCallback<JSONObject> callback) {
        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                gamePlayer.getLoginProxy().getGameFriends(params, new JsonResultCallback(callback, "get_game_friends"));
            }
        });
    }

    @Override
    public void x5GamePlayer_pay(final JSONObject params, final ValueCallback<JSONObject> callback) {
        // The run URL is sent under "url" here, whereas login uses "game_run_url"; put failures
        // are ignored as in login.
        try {
            params.put("gameName", gamePlayer.getGameInfo().gameName);
            params.put("url", gamePlayer.getGameInfo().runUrl);
        } catch (JSONException e) {
        }

        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                gamePlayer.getPayProxy().pay(params, new JsonResultCallback(callback, "pay"));
            }
        });
    }

    @Override
    public void x5GamePlayer_send_msg(JSONObject jsonObj) {
        // Returns quietly on a null message or no player, and ignores unknown types. Unlike the
        // request methods, this one does not post to the UI thread, so the view and toast calls
        // run on the caller's thread.
        if (jsonObj == null) {
            return;
        }

        if (gamePlayer == null) {
            return;
        }

        String type = jsonObj.optString("type", "");

        if (type.equals("ge_load_game_start")) {
            // 开始加载游戏
            gamePlayer.showLoadingViewForRuntimeLoadGame(0);
        } else if (type.equals("ge_load_game_end")) {
            // 完成加载游戏
            gamePlayer.showGameView();
        } else if (type.equals("ge_loading_progress")) {
            // 更新加载进度
            String progress = jsonObj.optString("progress", "");

            try {
                // A missing or non-numeric progress fails to parse and keeps the old value. For
                // example, "40" followed by "abc" shows 40 twice.
                loadingProgress = Integer.parseInt(progress);
            } catch (NumberFormatException e) {
            }

            gamePlayer.showLoadingViewForRuntimeLoadGame(loadingProgress);
        } else if (type.equals("ge_network_err")) {
            // 网络错误
            gamePlayer.showNetworkErrForLoadingGame();
        } else if (type.equals("ge_storage_full")) {
            // 存储空间不足
            Toast.makeText(context, "存储空间不足，请清理后再运行游戏", Toast.LENGTH_LONG).show();
        } else if (type.equals("ge_runtime_check_fail")) {
            // 引擎校验失败
            Toast.makeText(context, "游戏引擎校验失败", Toast.LENGTH_LONG).show();
        } else if (type.equals("ge_game_res_check_fail")) {
            // 游戏资源校验失败
            Toast.makeText(context, "游戏资源校验失败", Toast.LENGTH_LONG).show();
        } else if (type.equals("ge_game_need_update_runtime")) {
            // 需要更新引擎
            Toast.makeText(context, "请重新启动浏览器", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void x5GamePlayer_share(final JSONObject params, final ValueCallback<JSONObject> callback) {
        try {
            // Share passes params as a JSON string together with the engine's raw callback, so no
            // JsonResultCallback conversion happens here.
            params.put("from_where", 19);
        } catch (JSONException e1) {
        }

        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gamePlayer.getShareProxy().share(params.toString(), callback, gamePlayer.getGameInfo());
            }
        });
    }

    @Override
    public boolean x5GamePlayer_set_value(String key, Object value) {
        // Accepts no keys: every call returns false and stores nothing.
        return false;
    }

    @Override
    public void x5GamePlayer_send_to_desktop(final JSONObject params, final ValueCallback<JSONObject> callback) {
        // The incoming params are not used. A new object is built from the player's game info, and
        // the icon bitmap is read on the calling thread before posting. The callback goes to
        // sendToDesktop unwrapped.
        final JSONObject desktopParams = new JSONObject();

        try {
            desktopParams.put("gameName", gamePlayer.mGameInfo.gameName);
            desktopParams.put("url", gamePlayer.mGameInfo.gameSchemeUrl);
            desktopParams.put("gameId", gamePlayer.mGameInfo.gameId);
        } catch (JSONException e) {
        }

        final Bitmap bitmap = gamePlayer.mGameInfo.gameIconBitmap;

        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                gamePlayer.getShareProxy().sendToDesktop(gamePlayer.mGameInfo.gameName, desktopParams.toString(), bitmap,
                        callback);
            }
        });
    }

    @Override
    public void x5GamePlayer_open_topicCircle(JSONObject params, final ValueCallback<JSONObject> callback) {
        // Reports result 0 with "OK" whether or not a player existed to open the circle. A null
        // callback just means no reply is sent.
        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (gamePlayer != null) {
                    gamePlayer.openGameTopicCircle();
                }

                JSONObject data = new JSONObject();

                try {
                    data.put("result", 0);
                    data.put("msg", "OK");

                    if (callback != null) {
                        callback.onReceiveValue(data);
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    @Override
    public void x5GamePlayer_getUserInfo(final JSONObject params, final ValueCallback<JSONObject> callback) {
        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                gamePlayer.getLoginProxy().getUserInfo(params, new JsonResultCallback(callback, "getUserInfo"));
            }
        });
    }

    @Override
    public void x5GamePlayer_getAvailableLoginType(final JSONObject params,
                                                   final ValueCallback<JSONObject> callback) {
        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Same UI-thread and JSON-conversion pattern as the other login proxy calls.
                gamePlayer.getLoginProxy().getAvailableLoginType(params, new JsonResultCallback(
                                callback, "getAvailableLoginType"));
            }
        });
    }

    /**
     * Adapts the proxies' typed results to the engine's JSONObject callback. onReceiveValue casts
     * the raw value to the result type, and sendResult composes its JSON and forwards it.
     */
    static class JsonResultCallback<T extends IGamePlayerService.Jsonifyable> implements ValueCallback {
        private ValueCallback<JSONObject> callback;
        private String methodName;

        @Override
        public void onReceiveValue(Object value) {
            sendResult((T) value);
        }

        JsonResultCallback(ValueCallback<JSONObject> callback, String methodName) {
            this.callback = callback;
            this.methodName = methodName;
        }

        public void sendResult(T value) {
            JSONObject result;

            // Any Throwable from composeJSON or from the callback is swallowed, including a null
            // value or a null callback. In that case the engine simply gets no reply.
            try {
                result = value.composeJSON();
                callback.onReceiveValue(result);
            } catch (Throwable e) {
            }
        }

    }
}
