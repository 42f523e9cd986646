/*
 * Keeps the splash tips as a list that is replaced as a whole rather than edited here. load()
 * first reads the JSON array saved in settings and tells listeners onTipsLoaded, then asks the
 * server; an answer that differs is saved back, swapped in and announced with onTipsUpdate.
 * Listeners sit in a copy-on-write list, so they can be added or removed while being notified.
 */
package com.tencent.mtt.game.internal.gameplayer.splash;

import android.util.Log;

import com.tencent.mtt.game.base.data.GameSplashTipsRequest;
import com.tencent.mtt.game.base.data.GameSplashTipsResponse;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 加载界面轮播的提示：保存在设置中，load()先报告已保存的，再向游戏服务器要新的，有变化时报告更新
 */
public class GameSplashTipsManager {
    private static final String TAG = "GameSplashTipsManager";
    private static final String KEY_SPLASH_TIPS = "splash_tips";

    public interface ISplashTipsUpdateListener {
        void onTipsUpdate();

        void onTipsLoaded();
    }

    private static GameSplashTipsManager sInstance;

    /**
     * Iteration runs over a snapshot, so a listener that removes itself during a callback does not
     * break the loop.
     */
    private final CopyOnWriteArrayList<ISplashTipsUpdateListener> mListeners = new CopyOnWriteArrayList<ISplashTipsUpdateListener>();
    /**
     * Volatile, so a list swapped in by the request callback is seen on other threads.
     */
    private volatile ArrayList<String> mTips = new ArrayList<String>();

    public static synchronized GameSplashTipsManager getInstance() {
        if (sInstance == null) {
            sInstance = new GameSplashTipsManager();
        }
        return sInstance;
    }

    public void addListener(ISplashTipsUpdateListener listener) {
        // Adding the same listener twice keeps a single entry.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(ISplashTipsUpdateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Returns the current list itself, not a copy.
     */
    public ArrayList<String> getSplashTips() {
        return mTips;
    }

    public void load() {
        // Built in a local list and swapped in only once reading ends.
        ArrayList<String> kept = new ArrayList<String>();
        try {
            // The "[]" default means nothing saved gives no tips; a parse error keeps only the
            // entries read before it.
            JSONArray array = new JSONArray(GameEnvUtils.getSettings().getString(KEY_SPLASH_TIPS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                kept.add(array.getString(i));
            }
        } catch (Exception e) {
        }
        mTips = kept;
        // onTipsLoaded fires even when nothing was saved, before the server request is sent.
        for (ISplashTipsUpdateListener listener : mListeners) {
            listener.onTipsLoaded();
        }

        GameWupRequestProxy.getSplashTips(new GameSplashTipsRequest(),
                new IGameRequestCallback<GameSplashTipsRequest, GameSplashTipsResponse>() {
                    // An unavailable service leaves the saved tips in place, with nothing logged.
                    @Override
                    public void onServiceNotAvailable(GameSplashTipsRequest request) {
                    }

                    @Override
                    public void onRequestFailed(GameSplashTipsRequest request, int errCode, String errMsg) {
                        Log.w(TAG, "splash tips: " + errCode + " " + errMsg);
                    }

                    @Override
                    public void onResponseFailed(GameSplashTipsRequest request, int errCode, String errMsg) {
                        Log.w(TAG, "splash tips: " + errCode + " " + errMsg);
                    }

                    @Override
                    public void onReceivedResult(GameSplashTipsRequest request, GameSplashTipsResponse response) {
                        // A null response or null tips counts as an empty list, so the server can
                        // clear the tips.
                        ArrayList<String> tips = response != null && response.tips != null ? response.tips
                                : new ArrayList<String>();
                        // ArrayList.equals compares the tips one by one in order, so the same tips
                        // in the same order cause no save and no update.
                        if (tips.equals(mTips)) {
                            return;
                        }
                        // Saved before the swap and the notification; apply() writes in the
                        // background.
                        GameEnvUtils.getSettings().edit().putString(KEY_SPLASH_TIPS, new JSONArray(tips).toString()).apply();
                        mTips = tips;
                        // Listeners are notified on whichever thread delivers the response.
                        for (ISplashTipsUpdateListener listener : mListeners) {
                            listener.onTipsUpdate();
                        }
                    }
                });
    }
}
