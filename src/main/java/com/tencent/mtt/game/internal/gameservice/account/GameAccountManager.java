/*
 * Keeps, in one lazily created process-wide instance, the login state games share: each game id's
 * GameUserInfo, a cache from host uin to qbId filled as accounts are set, a flag for whether the
 * running game has logged in, and the login listeners. Every method that reads or writes these
 * holds the instance lock, except fireOnLoginListeners, which takes it only to copy the listener
 * list and then calls the listeners on the UI thread.
 */
package com.tencent.mtt.game.internal.gameservice.account;

import android.text.TextUtils;

import com.tencent.mtt.game.internal.gameplayer.utils.ThreadUtils;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The logged-in game accounts: one per game id, the qbIds known by host uin, whether the running
 * game has logged in, and the listeners told of each login.
 */
public class GameAccountManager {

    /**
     * Created on the first getInstance call; the static synchronized method keeps two threads from
     * each making one.
     */
    private static GameAccountManager sInstance;

    private final HashMap<String, GameUserInfo> mLoginInfos = new HashMap<String, GameUserInfo>();
    /**
     * Host uin to qbId; removeLoginInfo leaves these entries in place, so getCachedQBId still
     * answers after a game's account is removed.
     */
    private final HashMap<String, String> mQbIds = new HashMap<String, String>();
    private final ArrayList<OnLoginListener> mListeners = new ArrayList<OnLoginListener>();
    private boolean mCurrentGameLogined;

    public static synchronized GameAccountManager getInstance() {
        if (sInstance == null) {
            sInstance = new GameAccountManager();
        }
        return sInstance;
    }

    /** A game starts: it has not logged in yet. */
    public synchronized void init() {
        mCurrentGameLogined = false;
    }

    public synchronized void setLoginInfo(String appId, GameUserInfo userInfo) {
        if (TextUtils.isEmpty(appId) || userInfo == null) {
            return;
        }
        // A second call for the same appId replaces the earlier account.
        mLoginInfos.put(appId, userInfo);
        // The qbId is cached only when both uin and qbId are non-empty; otherwise any earlier
        // entry for that uin stays.
        if (!TextUtils.isEmpty(userInfo.tencentUin) && !TextUtils.isEmpty(userInfo.qbId)) {
            mQbIds.put(userInfo.tencentUin, userInfo.qbId);
        }
    }

    public synchronized void removeLoginInfo(String appId) {
        mLoginInfos.remove(appId);
    }

    public synchronized GameUserInfo getGameAuthInfo(String gameId) {
        return mLoginInfos.get(gameId);
    }

    public synchronized GameUserInfo getGameAccountByQbOpenId(String qbOpenId) {
        if (TextUtils.isEmpty(qbOpenId)) {
            return null;
        }
        for (GameUserInfo info : mLoginInfos.values()) {
            if (qbOpenId.equals(info.qbOpenId)) {
                return info;
            }
        }
        return null;
    }

    /** The account of a game logged in with this login type ("qq" / "wx"), or null. */
    public synchronized GameUserInfo getAccountByLoginType(String loginType) {
        // Returns the first match in HashMap iteration order; a null loginType matches nothing.
        for (GameUserInfo info : mLoginInfos.values()) {
            if (info.getLoginTypeString().equals(loginType)) {
                return info;
            }
        }
        return null;
    }

    public synchronized String getCachedQBId(String uin) {
        return mQbIds.get(uin);
    }

    public synchronized void setCurrentGameLogined(boolean logined) {
        mCurrentGameLogined = logined;
    }

    public synchronized void addOnLoginListener(OnLoginListener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeOnLoginListener(OnLoginListener listener) {
        mListeners.remove(listener);
    }

    /** The listeners are told on the UI thread. */
    public void fireOnLoginListeners(final String qbId, final String qbOpenId, final String nickName) {
        final ArrayList<OnLoginListener> listeners;
        synchronized (this) {
            // The copy is taken under the lock, so the UI-thread loop runs without it, and
            // listeners added or removed meanwhile do not change this dispatch.
            listeners = new ArrayList<OnLoginListener>(mListeners);
        }
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OnLoginListener listener : listeners) {
                    listener.onLogin(qbId, qbOpenId, nickName);
                }
            }
        });
    }

    public interface OnLoginListener {
        void onLogin(String qbId, String qbOpenId, String nickName);
    }
}
