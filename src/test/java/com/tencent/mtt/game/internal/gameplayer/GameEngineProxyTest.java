/*
 * Tests the runtime proxy that the engine uses to call back into the player, using GameTestBed to
 * serve a game, start it and wait until its view shows. It covers x5GamePlayer_get_value for the
 * version and the per-engine folders, loadUrl forwarding to the host's view client, cache lookups
 * and deletions in internal and external storage, and invokeMiscMethod's engine info, plugin
 * version, start steps and pass-through to the engine.
 */
package com.tencent.mtt.game.internal.gameplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.tencent.mtt.game.GameTestBed;
import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.smtt.gameengine.IGameEngineRuntimeProxy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The engine's runtime calls on the player, with a game at stage 8. */
@RunWith(RobolectricTestRunner.class)
public class GameEngineProxyTest {
    /**
     * Each test assigns it, either through start or directly; tearDown closes it after each test.
     */
    private GameTestBed bed;

    @After
    public void tearDown() {
        bed.close();
    }

    /**
     * Builds a fresh bed, registers gameId with an engine named engineName, starts the game and
     * fails unless its view shows, then returns the proxy the stub engine holds.
     */
    private IGameEngineRuntimeProxy start(String gameId, String engineName) throws Exception {
        bed = new GameTestBed();
        bed.addGame(gameId, engineName);
        bed.startGame(gameId);
        assertTrue(bed.waitGameShown());
        return bed.engine().getRuntimeProxy();
    }

    /**
     * Puts the JSON text under the "data" key, which is the argument form loadUrl reads.
     */
    private static Bundle data(String json) {
        Bundle args = new Bundle();
        args.putString("data", json);
        return args;
    }

    @Test
    public void getValueGivesThePerGameFolders_loadUrlOpensThroughTheHost() throws Exception {
        IGameEngineRuntimeProxy proxy = start("4001", "engine_folders");
        // Expected roots: the folders sit under "game" in internal files and in app-specific
        // external files, with a trailing slash as get_value returns them.
        String data = new File(bed.app.getFilesDir(), "game") + "/";
        String sdcard = new File(bed.app.getExternalFilesDir(null), "game") + "/";

        assertEquals(63, proxy.x5GamePlayer_get_value("version"));
        // Token and cache folders are per engine name, e.g. game/game_token/engine_folders/.
        assertEquals(data + "game_token/engine_folders/", proxy.x5GamePlayer_get_value("TokenDir"));
        assertEquals(data + "game_cache/engine_folders/", proxy.x5GamePlayer_get_value("CacheDir"));
        assertEquals(sdcard + "game_cache/engine_folders/", proxy.x5GamePlayer_get_value("CacheDirInSdcard"));
        // Asking for the external cache folder also leaves a .nomedia file in its parent
        // game_cache folder.
        assertTrue(new File(sdcard + "game_cache/.nomedia").exists());
        assertEquals(data + "game_dex/", proxy.x5GamePlayer_get_value("DexDir"));
        assertTrue(new File(data + "game_dex/").isDirectory());
        String jarPath = (String) proxy.x5GamePlayer_get_value("jarPath");
        // The engine jar is stored as game_engine/<engine name>.jar, and LibDir answers with the
        // same path.
        assertEquals(data + "game_engine/engine_folders.jar", jarPath);
        assertTrue(new File(jarPath).isFile());
        assertEquals(jarPath, proxy.x5GamePlayer_get_value("LibDir"));
        // An unknown key gives null rather than an exception.
        assertNull(proxy.x5GamePlayer_get_value("unknown"));

        assertEquals(true, proxy.x5GamePlayer_invoke_Method("loadUrl", data("{\"url\":\"http://game.example/4001\"}")));
        assertEquals("http://game.example/4001", bed.viewClient.openedUrls.get(0));
        // An empty url and malformed JSON both return false and open nothing, so the host still
        // has only the first url.
        assertEquals(false, proxy.x5GamePlayer_invoke_Method("loadUrl", data("{\"url\":\"\"}")));
        assertEquals(false, proxy.x5GamePlayer_invoke_Method("loadUrl", data("{url")));
        assertEquals(1, bed.viewClient.openedUrls.size());
    }

    @Test
    public void cacheCallsActOnTheCacheFolders() throws Exception {
        // Cast to GameEngineProxy to call its cache methods directly.
        GameEngineProxy proxy = (GameEngineProxy) start("4002", "engine_cache_calls");
        File cache = new File((String) proxy.x5GamePlayer_get_value("CacheDir"));
        File sdcardCache = new File((String) proxy.x5GamePlayer_get_value("CacheDirInSdcard"));
        // v1 has a file only on external storage, v2 is an empty internal folder, v3 has a file
        // internally; the asserts show a version counts as cached only when its folder holds a
        // file, in either place.
        new File(sdcardCache, "v1").mkdirs();
        new File(sdcardCache, "v1/res.bin").createNewFile();
        new File(cache, "v2").mkdirs();
        new File(cache, "v3").mkdirs();
        new File(cache, "v3/res.bin").createNewFile();

        assertTrue(proxy.cacheExist("engine_cache_calls", "v1"));
        assertFalse(proxy.cacheExist("engine_cache_calls", "v2"));
        assertTrue(proxy.cacheExist("engine_cache_calls", "v3"));

        proxy.deleteCache("engine_cache_calls", "v1");
        // Deletion completes later, so the test polls until the external cache folder is empty.
        assertTrue(GameTestBed.waitFor(() -> sdcardCache.list().length == 0));
        assertFalse(proxy.cacheExist("engine_cache_calls", "v1"));

        proxy.deleteAllCache();
        assertFalse(proxy.cacheExist("engine_cache_calls", "v3"));
        // Two levels up from game_cache/<engine> is the "game" root that holds the game_cache
        // folders.
        File dataRoot = cache.getParentFile().getParentFile();
        File sdcardRoot = sdcardCache.getParentFile().getParentFile();
        assertTrue(GameTestBed.waitFor(() -> !hasCache(dataRoot) && !hasCache(sdcardRoot)));
    }

    /**
     * True while the root still has an entry whose name starts with "game_cach", so any game_cache
     * folder counts.
     */
    private static boolean hasCache(File root) {
        for (String name : root.list()) {
            if (name.startsWith("game_cach")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void invokeMiscMethodAnswersTheEngineInfo() throws Exception {
        // Builds the bed by hand so the engine jar can name a separate so jar through soPath.
        bed = new GameTestBed();
        File so = new File(bed.server.getFilesDir(), "engine_misc_info_so.jar");
        // The so jar holds only engine_misc_info.properties with soVersion=7; the engine jar
        // points at it by absolute path.
        writeJar(so, "engine_misc_info", "soVersion=7\n");
        writeJar(new File(bed.server.getFilesDir(), "engine_misc_info.jar"), "engine_misc_info", "engineClass="
                + GameTestBed.ENGINE_CLASS + "\npluginVersion=2.5\nsoPath=" + so.getAbsolutePath() + "\n");
        bed.games().addEngineFile("engine_misc_info", "1", "engine_misc_info.jar");
        bed.games().addGame("4003", "游戏4003", "engine_misc_info");
        bed.startGame("4003");
        assertTrue(bed.waitGameShown());

        // The engine info comes back as JSON with the engine properties, and the so jar's
        // properties nested under SoPluginInfo.
        JSONObject info = (JSONObject) bed.view.invokeMiscMethod("x5gameframework_getEngineInfo", null);
        assertEquals(GameTestBed.ENGINE_CLASS, info.getString("engineClass"));
        assertEquals("2.5", info.getString("pluginVersion"));
        assertEquals(so.getAbsolutePath(), info.getString("soPath"));
        assertEquals("7", info.getJSONObject("SoPluginInfo").getString("soVersion"));
        // The same info also shows up in the crash message, but later, so it is polled.
        assertTrue(GameTestBed.waitFor(() -> GameEnvUtils.getGameCrashMessage().contains("\"soVersion\":\"7\"")));

        assertEquals("2.5", bed.view.invokeMiscMethod("x5gameframework_getPluginVersion", null));
        // The start steps recorded for this run come back joined by underscores.
        assertEquals("1_2_3_4_5_7_8", bed.view.invokeMiscMethod("x5gameframework_getStartStep", null));
        Bundle args = new Bundle();
        // An unrecognised method name reaches the engine with the very same Bundle, and the
        // engine's result, null here, is returned.
        assertNull(bed.view.invokeMiscMethod("game_custom_call", args));
        assertEquals("game_custom_call", bed.engine().invokedMethods.get(0));
        assertSame(args, bed.engine().lastInvokeArgs);
    }

    /**
     * Writes a zip with one entry, <engineName>.properties, holding properties as UTF-8.
     */
    private static void writeJar(File file, String engineName, String properties) throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry(engineName + ".properties"));
        zip.write(properties.getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
    }
}
