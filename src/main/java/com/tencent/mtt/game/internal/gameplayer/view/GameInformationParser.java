/*
 * Fetches a game's server description by game id, turns it into a run JSON, an orientation and an
 * initial menu list, and reports progress to the listener. parser records the current start info
 * and clears old results, then reParseGameInfo sends the request. Each reply carries the start
 * info it was sent for. Once posted to the main thread, the reply is dropped unless that object is
 * still mStartInfo, so a late reply for an earlier game cannot overwrite a newer one.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mtt.game.base.data.GameInfoRequest;
import com.tencent.mtt.game.base.data.GameInfoResponse;
import com.tencent.mtt.game.base.data.OptnMenuInfo;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.utils.GameUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * 按gameId向游戏服务器获取游戏信息，生成GamePlayer.run读取的运行描述，记下屏幕方向和初始菜单项。
 * listener的回调都在主线程。
 */
public class GameInformationParser {
    private static final String TAG = "GameInformationParser";

    public interface IQBGameInformationParseListener {
        void onGameInfoStart();

        void onGameInfoGet();

        void onGameInfoFail();

        void onGameCpuUnSupport();

        void onOrientationGet();
    }

    private IQBGameInformationParseListener mListener;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private GameStartInfo mStartInfo;
    private JSONObject mRunJson;
    private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private List<OptnMenuInfo> mMenuList;

    public GameInformationParser(Context context) {
    }

    public void setListener(IQBGameInformationParseListener listener) {
        mListener = listener;
    }

    /**
     * 1 新的请求，0 同一个游戏已在运行，2 第一次请求
     */
    public int verifyNewRequest(String gameId) {
        // Example: before any parser call this returns 2; after parser for game a, asking about a
        // gives 0 and asking about b gives 1. TextUtils.equals treats two nulls as equal.
        if (mStartInfo == null) {
            return 2;
        }
        return TextUtils.equals(mStartInfo.gameId, gameId) ? 0 : 1;
    }

    public void parser(GameStartInfo startInfo) {
        mStartInfo = startInfo;
        // Clearing first keeps the getters from returning the previous game's data while the new
        // request is in flight.
        mRunJson = null;
        mOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        mMenuList = null;
        reParseGameInfo();
    }

    public void reParseGameInfo() {
        // The start info is captured in a final local, so every callback below can tell whether it
        // still belongs to the current request.
        final GameStartInfo startInfo = mStartInfo;
        if (startInfo == null) {
            return;
        }
        if (mListener != null) {
            // This one call runs synchronously on the caller's thread, not through the main-thread
            // handler.
            mListener.onGameInfoStart();
        }
        GameInfoRequest req = new GameInfoRequest();
        req.gameId = startInfo.gameId;
        req.channel = startInfo.ch;
        // Unlike parser, a retry through this method leaves earlier results in place until a new
        // reply overwrites them.
        GameWupRequestProxy.getGameInfo(req, GameUtils.isSandbox(startInfo),
                new IGameRequestCallback<GameInfoRequest, GameInfoResponse>() {
                    @Override
                    public void onServiceNotAvailable(GameInfoRequest request) {
                        onFail(startInfo, "service not available");
                    }

                    @Override
                    public void onRequestFailed(GameInfoRequest request, int errCode, String errMsg) {
                        onFail(startInfo, errCode + " " + errMsg);
                    }

                    @Override
                    public void onResponseFailed(GameInfoRequest request, int errCode, String errMsg) {
                        onFail(startInfo, errCode + " " + errMsg);
                    }

                    @Override
                    public void onReceivedResult(GameInfoRequest request, GameInfoResponse response) {
                        onGameInfo(startInfo, response);
                    }
                });
    }

    private void onFail(final GameStartInfo startInfo, String reason) {
        // Logging happens on whichever thread delivers the request callback; only the listener
        // call is moved to the main thread.
        Log.w(TAG, "game info of " + startInfo.gameId + " failed: " + reason);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (startInfo == mStartInfo && mListener != null) {
                    mListener.onGameInfoFail();
                }
            }
        });
    }

    private void onGameInfo(final GameStartInfo startInfo, final GameInfoResponse info) {
        // The JSON is built on the callback thread, and a JSONException is swallowed, leaving any
        // keys already put. In org.json a null value removes its key, so a missing engine name
        // leaves no engineName entry.
        final JSONObject runJson = new JSONObject();
        try {
            runJson.put("engineName", info.engineName);
            runJson.put("gameId", info.gameId);
            runJson.put("gameName", info.gameName);
            runJson.put("gameIconUrl", info.gameIconUrl);
            runJson.put("gameUrl", info.gameUrl);
            runJson.put("runUrl", info.runUrl);
            if (!TextUtils.isEmpty(info.orientation)) {
                runJson.put("orientation", info.orientation);
            }
        } catch (JSONException e) {
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (startInfo != mStartInfo || mListener == null) {
                    return;
                }
                // An unsupported device gets only onGameCpuUnSupport; the run JSON, menu and
                // orientation are not set, so getRunJson stays null after parser.
                if (!isCpuSupported(info.abis)) {
                    mListener.onGameCpuUnSupport();
                    return;
                }
                mRunJson = runJson;
                mMenuList = info.menuList;
                // Only the exact strings landscape and portrait change the orientation; any other
                // value keeps the current one.
                if ("landscape".equals(info.orientation)) {
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else if ("portrait".equals(info.orientation)) {
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                // Orientation is announced before onGameInfoGet, so a listener can apply it first.
                mListener.onOrientationGet();
                mListener.onGameInfoGet();
            }
        });
    }

    /**
     * 游戏列出的ABI中有一个是设备支持的；没有列出时不限
     */
    private static boolean isCpuSupported(List<String> abis) {
        // An empty or missing list means no restriction. Example: a game listing arm64-v8a passes
        // on a device whose SUPPORTED_ABIS include arm64-v8a, while a game listing only x86 fails
        // there.
        if (abis == null || abis.isEmpty()) {
            return true;
        }
        List<String> deviceAbis = Arrays.asList(Build.SUPPORTED_ABIS);
        for (String abi : abis) {
            if (deviceAbis.contains(abi)) {
                return true;
            }
        }
        return false;
    }

    public JSONObject getRunJson() {
        return mRunJson;
    }

    /**
     * ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE / PORTRAIT，游戏未指定时为UNSPECIFIED
     */
    public int getOrientation() {
        return mOrientation;
    }

    public List<OptnMenuInfo> getInitialMenuList() {
        return mMenuList;
    }

    /**
     * 运行描述指定了引擎时由游戏引擎插件运行
     */
    public static boolean isX5Engine(JSONObject runJson) {
        // optString yields an empty string when the key is absent, so a description without
        // engineName returns false.
        return runJson != null && !TextUtils.isEmpty(runJson.optString("engineName"));
    }
}
