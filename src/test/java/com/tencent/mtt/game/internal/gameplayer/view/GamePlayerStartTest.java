package com.tencent.mtt.game.internal.gameplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.GameTestBed;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerLoadingController.ErrorType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starting a game: J1, J2, J3, J12, J13. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayerStartTest {
    private GameTestBed bed;
    // the host extension's download questions, answered by the test
    private final List<ValueCallback<Boolean>> asks = new CopyOnWriteArrayList<ValueCallback<Boolean>>();

    @Before
    public void setUp() throws Exception {
        bed = new GameTestBed();
    }

    @After
    public void tearDown() {
        bed.close();
    }

    private void holdDownloads() {
        bed.view.setGamePlayerClientExtension((size, isUpdate, player, callback) -> asks.add(callback));
    }

    private boolean waitError(ErrorType type) {
        return GameTestBed.waitFor(() -> bed.view.loadingController != null
                && bed.view.loadingController.getErrorType() == type);
    }

    // J1
    @Test
    public void startById_downloadsInstallsAndShowsTheGame() throws Exception {
        bed.addGame("1001", "engine_j1");
        bed.startGame("1001");

        assertTrue(bed.waitGameShown());
        List<Integer> steps = bed.player().mGameStartStep;
        assertEquals(Integer.valueOf(8), steps.get(steps.size() - 1));
        assertTrue(steps.contains(2) && steps.contains(4) && steps.contains(5));
        assertNull(bed.view.loadingController);
        assertEquals("游戏1001", new JSONObject(bed.engine().runJson).getString("gameName"));
        assertEquals("1.0", bed.player().getPluginVersion());
    }

    // J2: the engine comes from the given URL; the server knows no such engine
    @Test
    public void runDescription_loadsTheLocalEngine() throws Exception {
        bed.makeEngineJar("local.jar", "engine_j2", "2.0");
        bed.view.useLocalEngine("engine_j2", bed.server.fileUrl("local.jar"));
        JSONObject run = new JSONObject().put("engineName", "engine_j2").put("gameId", "2001")
                .put("gameName", "本地游戏").put("gameIconUrl", bed.server.fileUrl("2001.png"))
                .put("gameUrl", bed.server.getUrl() + "/game/2001").put("orientation", "portrait");
        bed.view.run(run);

        assertTrue(bed.waitGameShown());
        assertEquals("2.0", bed.player().getPluginVersion());
        assertEquals("2001", bed.view.getGameInfo().gameId);
    }

    // J3: the game-info error and its reload label
    @Test
    public void gameInfoFailure_retryAsksTheServerAgain() throws Exception {
        bed.startGame("3001");
        assertTrue(waitError(ErrorType.ERROR_GAME_IMFORATION));

        bed.addGame("3001", "engine_j3a");
        bed.findView(GamePlayerLoadingController.IDC_BTN_RETRY).performClick();
        assertTrue(bed.waitGameShown());
    }

    // J3: a download stopped with pauseDownload reports canceled; retry loads it again
    @Test
    public void cancelledDownload_retryResumesIt() throws Exception {
        bed.addGame("3002", "engine_j3b");
        holdDownloads();
        bed.startGame("3002");
        assertTrue(GameTestBed.waitFor(() -> asks.size() == 1));

        bed.player().pauseDownload();
        asks.get(0).onReceiveValue(true);
        assertTrue(waitError(ErrorType.PLUGIN_LOAD_ERROR));
        assertTrue(bed.player().mGameStartStep.contains(-1));

        bed.findView(GamePlayerLoadingController.IDC_BTN_RETRY).performClick();
        assertTrue(GameTestBed.waitFor(() -> asks.size() == 2));
        asks.get(1).onReceiveValue(true);
        assertTrue(bed.waitGameShown());
    }

    // J12
    @Test
    public void backKeyWhileLoading_exits() throws Exception {
        bed.addGame("1201", "engine_j12");
        holdDownloads();
        bed.startGame("1201");
        assertTrue(GameTestBed.waitFor(() -> asks.size() == 1));
        assertTrue(bed.view.isLoadingViewShowing());

        assertTrue(bed.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, bed.viewClient.closes.size());
    }

    // J13
    @Test
    public void orientationFromGameInfo_rotatesTheScreen() throws Exception {
        bed.addGame("1301", "engine_j13").orientation = "landscape";
        bed.startGame("1301");

        assertTrue(GameTestBed.waitFor(
                () -> bed.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        assertTrue(bed.waitGameShown());
    }
}
