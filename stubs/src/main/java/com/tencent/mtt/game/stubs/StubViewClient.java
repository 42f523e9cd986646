/*
 * Stand-in for the host app's IGamePlayerViewClient: opened URLs, closes, reboots and
 * shortcuts are recorded in public lists; doOpenUrl answers true.
 */
package com.tencent.mtt.game.stubs;

import android.graphics.Bitmap;

import com.tencent.mtt.game.export.IGamePlayerViewClient;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubViewClient implements IGamePlayerViewClient {

    public static class Close {
        public JSONObject runJson;
        public boolean gameViewShown;
    }

    public static class Reboot {
        public JSONObject runJson;
        public boolean flag;
    }

    public static class Shortcut {
        public String gameId;
        public Bitmap icon;
        public String gameName;
    }

    public final List<String> openedUrls = new CopyOnWriteArrayList<String>();
    public final List<Close> closes = new CopyOnWriteArrayList<Close>();
    public final List<Reboot> reboots = new CopyOnWriteArrayList<Reboot>();
    public final List<Shortcut> shortcuts = new CopyOnWriteArrayList<Shortcut>();

    @Override
    public void doRebootGameActivity(JSONObject runJson, boolean flag) {
        Reboot reboot = new Reboot();
        reboot.runJson = runJson;
        reboot.flag = flag;
        reboots.add(reboot);
    }

    @Override
    public void doCloseGamePlayer(JSONObject runJson, boolean gameViewShown) {
        Close close = new Close();
        close.runJson = runJson;
        close.gameViewShown = gameViewShown;
        closes.add(close);
    }

    @Override
    public void doCreateGameShortcut(String gameId, Bitmap icon, String gameName) {
        Shortcut shortcut = new Shortcut();
        shortcut.gameId = gameId;
        shortcut.icon = icon;
        shortcut.gameName = gameName;
        shortcuts.add(shortcut);
    }

    @Override
    public boolean doOpenUrl(String url) {
        openedUrls.add(url);
        return true;
    }
}
