/*
 * Drives GamePlayerEngineManager.startLoadGameEngine against engines registered on the test server
 * and records the listener callbacks as strings. One test declares an MD5 the jar does not match
 * and expects an install failure with INSTALL_ERROR_MD5 and no install; the other declares a huge
 * size and expects ERROR_NO_SPACE before any download starts. Each test gets a fresh bed, closed
 * afterwards.
 */
package com.tencent.mtt.game.internal.gameplayer.gameengine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.ValueCallback;

import com.tencent.mtt.game.GameTestBed;
import com.tencent.mtt.game.internal.gameplayer.GameEngineInfo;
import com.tencent.smtt.gameengine.IGameEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The engine manager's error branches: wrong MD5, no space. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayerEngineManagerTest {
    private GameTestBed bed;

    /**
     * Appends one tag per callback, with the error code after "fail:" or "installFail:"; progress
     * is ignored.
     */
    private static class Recorder implements IGamePlayerEngineLoadListener {
        /**
         * A copy-on-write list, since callbacks may arrive on other threads while the test polls
         * the list.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        public void onPrepair(GameEngineInfo info) { events.add("prepair"); }
        public void onDownloadStart(GameEngineInfo info) { events.add("downloadStart"); }
        public void onDownloadProgress(GameEngineInfo info, int progress) { }
        public void onDownloadFail(GameEngineInfo info, int error, int progress) { events.add("fail:" + error); }
        public void onDownloadStop(GameEngineInfo info) { events.add("stop"); }
        public void onDownloadSuccess(GameEngineInfo info) { events.add("downloaded"); }
        public void onInstallStart(GameEngineInfo info) { events.add("installStart"); }
        public void onInstallFail(GameEngineInfo info, int error) { events.add("installFail:" + error); }
        public void onInstallSuccess(GameEngineInfo info, IGameEngine gameEngine) { events.add("installed"); }
        public boolean shouldWaitBeforeDownload(GamePlayerEngineDownloader.GameEngineDownloadInfo info,
                ValueCallback<Boolean> callback) {
            // False lets the download go ahead without waiting for a decision.
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        bed = new GameTestBed();
    }

    @After
    public void tearDown() {
        bed.close();
    }

    private Recorder load(String engineName) {
        Recorder recorder = new Recorder();
        // The manager is a shared instance; the listener is the only way the test sees the
        // outcome.
        GamePlayerEngineManager.getInstance().startLoadGameEngine(bed.activity, engineName, recorder, 0);
        return recorder;
    }

    @Test
    public void wrongMd5_installFails() throws Exception {
        File jar = bed.makeEngineJar("md5.jar", "engine_md5", "1.0");
        // The declared size is the jar's real length, so only the MD5 check can fail.
        bed.games().addEngine("engine_md5", bed.server.fileUrl("md5.jar"), "1", jar.length(),
                "0123456789abcdef0123456789abcdef");
        Recorder recorder = load("engine_md5");

        assertTrue(GameTestBed.waitFor(() -> recorder.events.contains(
                "installFail:" + GamePlayerEngineManager.INSTALL_ERROR_MD5)));
        assertFalse(recorder.events.contains("installed"));
    }

    @Test
    public void noSpace_failsWithMinus10() throws Exception {
        bed.makeEngineJar("big.jar", "engine_big", "1.0");
        // Declared size 1L << 50 is 1,125,899,906,842,624 bytes, far beyond any free space, so the
        // space check fails; no MD5 is given.
        bed.games().addEngine("engine_big", bed.server.fileUrl("big.jar"), "1", 1L << 50, null);
        Recorder recorder = load("engine_big");

        assertTrue(GameTestBed.waitFor(() -> recorder.events.contains("fail:" + GamePlayerEngineDownloader.ERROR_NO_SPACE)));
        // No downloadStart shows the space check runs before the download begins.
        assertFalse(recorder.events.contains("downloadStart"));
    }
}
