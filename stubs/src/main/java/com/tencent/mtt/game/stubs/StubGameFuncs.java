/*
 * Stand-in for the game server's game services: the game information a game is started with
 * (func "getGameInfo"), the engine plug-in packages per engine name (func "getGameEngineInfo":
 * URL, version, size, MD5) and the loading screen's splash tips (func "getSplashTips"). Tests
 * and the example put the data in through addGame, addMenu, addEngine / addEngineFile and
 * setSplashTips; the engine packages themselves are files in the stand-in server's files folder.
 */
package com.tencent.mtt.game.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubGameFuncs {

    /** A game on the server; fields left null get defaults when answered. */
    public static class Game {
        public String gameId;
        public String name;
        public String engineName;
        public String iconUrl;
        public String gameUrl;
        public String runUrl;
        /** "portrait", "landscape" or null */
        public String orientation;
        /** ABIs the game runs on; empty: any */
        public final List<String> abis = new ArrayList<String>();
        final List<JSONObject> menus = new ArrayList<JSONObject>();
    }

    private static class Engine {
        String url;
        String version;
        long size;
        String md5;
    }

    private final StubGameServer mServer;
    private final Map<String, Game> mGames = new HashMap<String, Game>();
    private final Map<String, Engine> mEngines = new HashMap<String, Engine>();
    private final List<String> mTips = new ArrayList<String>();

    public StubGameFuncs(StubGameServer server) {
        mServer = server;
    }

    public synchronized Game addGame(String gameId, String name, String engineName) {
        Game game = new Game();
        game.gameId = gameId;
        game.name = name;
        game.engineName = engineName;
        mGames.put(gameId, game);
        return game;
    }

    /**
     * A menu entry the game info lists (menuType as StubMenuFuncs: 3 more games, param its URL).
     */
    public synchronized void addMenu(String gameId, int menuType, String param) {
        JSONObject info = new JSONObject();
        try {
            info.put("eMenuType", menuType);
            info.put("eActionType", 0);
            info.put("sParam", param);
            info.put("sShowText", "");
            info.put("lExpireTime", -1);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        mGames.get(gameId).menus.add(info);
    }

    public synchronized void addEngine(String engineName, String url, String version, long size, String md5) {
        Engine engine = new Engine();
        engine.url = url;
        engine.version = version;
        engine.size = size;
        engine.md5 = md5;
        mEngines.put(engineName, engine);
    }

    /**
     * An engine package served from the files folder; size and MD5 are taken from the file.
     */
    public void addEngineFile(String engineName, String version, String fileName) {
        File file = new File(mServer.getFilesDir(), fileName);
        addEngine(engineName, mServer.fileUrl(fileName), version, file.length(), md5(file));
    }

    public synchronized void setSplashTips(String... tips) {
        mTips.clear();
        mTips.addAll(Arrays.asList(tips));
    }

    public synchronized JSONObject getGameInfo(JSONObject req, boolean sandbox) throws StubGameServer.Fail {
        Game game = mGames.get(req.optString("gameId"));
        if (game == null) {
            throw new StubGameServer.Fail(1, "no such game " + req.optString("gameId"));
        }
        String gameUrl = game.gameUrl != null ? game.gameUrl : mServer.getUrl() + "/game/" + game.gameId;
        JSONObject rsp = new JSONObject();
        try {
            rsp.put("gameId", game.gameId);
            rsp.put("gameName", game.name);
            rsp.put("engineName", game.engineName);
            rsp.put("gameIconUrl", game.iconUrl != null ? game.iconUrl : mServer.fileUrl(game.gameId + ".png"));
            rsp.put("gameUrl", gameUrl);
            rsp.put("runUrl", game.runUrl != null ? game.runUrl : gameUrl);
            rsp.put("orientation", game.orientation);
            rsp.put("abis", new JSONArray(game.abis));
            rsp.put("menuList", new JSONArray(game.menus));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return rsp;
    }

    public synchronized JSONObject getGameEngineInfo(JSONObject req, boolean sandbox) throws StubGameServer.Fail {
        String name = req.optString("engineName");
        Engine engine = mEngines.get(name);
        if (engine == null) {
            throw new StubGameServer.Fail(1, "no such engine " + name);
        }
        JSONObject rsp = new JSONObject();
        try {
            rsp.put("url", engine.url);
            rsp.put("version", engine.version);
            rsp.put("size", engine.size);
            rsp.put("md5", engine.md5);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return rsp;
    }

    public synchronized JSONObject getSplashTips(JSONObject req, boolean sandbox) {
        JSONObject rsp = new JSONObject();
        try {
            rsp.put("tips", new JSONArray(mTips));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return rsp;
    }

    private static String md5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    digest.update(buf, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
