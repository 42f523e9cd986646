/*
 * Holds the process-wide application context and reads or writes settings in one private
 * SharedPreferences file. The settings cover the server addresses, an environment number and a
 * generated guid. setApplicationContext must run before the settings and qua accessors or the
 * utilities that use the context, since those dereference it. The qua string is built once and
 * cached. The crash message is kept in a volatile field so that a thread reporting a crash sees
 * the latest value.
 */
package com.tencent.mtt.game.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * 运行环境与设置：设置保存在一个SharedPreferences文件中
 */
public class GameEnvUtils {
    private static final String SETTINGS_NAME = "game_player_settings";
    private static final String KEY_GAME_SERVER_URL = "game_server_url";
    private static final String KEY_PAY_SERVER_URL = "pay_server_url";
    private static final String KEY_GAME_ENV = "game_env";
    private static final String KEY_GUID = "guid";

    /**
     * Also read by GameApnUtils, GameDeviceUtils and GameResUtils through getApplicationContext.
     */
    private static Context sAppContext;
    private static String sQua;
    private static volatile String sGameCrashMessage;

    public static void setApplicationContext(Context context) {
        sAppContext = context;
    }

    public static Context getApplicationContext() {
        return sAppContext;
    }

    public static SharedPreferences getSettings() {
        return sAppContext.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    public static String getGameServerUrl() {
        return getSettings().getString(KEY_GAME_SERVER_URL, null);
    }

    public static void setGameServerUrl(String url) {
        // apply writes to disk asynchronously, but the in-memory preferences hold the new value at
        // once, so a following get sees it.
        getSettings().edit().putString(KEY_GAME_SERVER_URL, url).apply();
    }

    public static String getPayServerUrl() {
        return getSettings().getString(KEY_PAY_SERVER_URL, null);
    }

    public static void setPayServerUrl(String url) {
        getSettings().edit().putString(KEY_PAY_SERVER_URL, url).apply();
    }

    /**
     * 0 为正式环境
     */
    public static int getGameEnv() {
        return getSettings().getInt(KEY_GAME_ENV, 0);
    }

    public static void setGameEnv(int env) {
        getSettings().edit().putInt(KEY_GAME_ENV, env).apply();
    }

    /**
     * Synchronized so that two first callers cannot each generate and store a different guid. The
     * result is a UUID with its dashes removed, 32 hex characters.
     */
    public static synchronized String getGuidString() {
        String guid = getSettings().getString(KEY_GUID, null);
        if (guid == null) {
            guid = UUID.randomUUID().toString().replace("-", "");
            getSettings().edit().putString(KEY_GUID, guid).apply();
        }
        return guid;
    }

    public static String getQUAString() {
        // Not synchronized: concurrent first calls each build the same text, and the last
        // assignment wins.
        if (sQua == null) {
            String pkg = sAppContext.getPackageName();
            String version = "";
            try {
                PackageInfo info = sAppContext.getPackageManager().getPackageInfo(pkg, 0);
                if (info.versionName != null) {
                    version = info.versionName;
                }
            } catch (Exception e) {
            }
            // Shape:
            // PL=ADR&PR=<package>&PV=<versionName>&OS=<release>&API=<sdk>&MO=<model>&BR=<brand>. A
            // missing version name leaves PV empty.
            sQua = "PL=ADR&PR=" + pkg + "&PV=" + version + "&OS=" + Build.VERSION.RELEASE
                    + "&API=" + Build.VERSION.SDK_INT + "&MO=" + Build.MODEL + "&BR=" + Build.BRAND;
        }
        return sQua;
    }

    /**
     * 记录当前运行游戏的描述和引擎信息，游戏崩溃时输出
     */
    public static void setGameCrashMessage(JSONObject runJson, JSONObject engineInfo) {
        // Either argument may be null. JSONObject.put with a null value removes the key, so the
        // message then leaves that key out.
        JSONObject msg = new JSONObject();
        try {
            msg.put("runJson", runJson);
            msg.put("engineInfo", engineInfo);
        } catch (JSONException e) {
        }
        sGameCrashMessage = msg.toString();
    }

    public static String getGameCrashMessage() {
        return sGameCrashMessage;
    }
}
