package com.tencent.mtt.game.internal.gameplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mtt.game.GameTestBed;
import com.tencent.mtt.game.base.thread.GameHanderThreadBase;
import com.tencent.mtt.game.base.thread.GameNetAsyncWorkThread;
import com.tencent.mtt.game.base.thread.GamePlayerAsyncWorkThread;
import com.tencent.mtt.game.base.utils.GameFileUtils;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerLoadingController.ErrorType;
import com.tencent.mtt.game.internal.gameplayer.splash.GameSplashTipsManager;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerLoadingController.LoadingType;
import com.tencent.smtt.gameengine.StubGameEngine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starting a game. */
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

    /**
     * The extension keeps each callback unanswered, so the download waits until the test answers.
     */
    private void holdDownloads() {
        bed.view.setGamePlayerClientExtension((size, isUpdate, player, callback) -> asks.add(callback));
    }

    /**
     * The loading controller is null once the game is shown, hence the null check.
     */
    private boolean waitError(ErrorType type) {
        return GameTestBed.waitFor(() -> bed.view.loadingController != null
                && bed.view.loadingController.getErrorType() == type);
    }

    @Test
    public void startById_downloadsInstallsAndShowsTheGame() throws Exception {
        bed.addGame("1001", "engine_start");
        bed.startGame("1001");

        assertTrue(bed.waitGameShown());
        // The last step is 8, which marks the game as shown.
        List<Integer> steps = bed.player().mGameStartStep;
        assertEquals(Integer.valueOf(8), steps.get(steps.size() - 1));
        assertTrue(steps.contains(2) && steps.contains(4) && steps.contains(5));
        // The loading controller is dropped once the game is shown.
        assertNull(bed.view.loadingController);
        // The menu is added later, in the background.
        assertTrue(GameTestBed.waitFor(() -> bed.view.menuController != null
                && bed.view.menuController.getView().getParent() == bed.view));
        assertEquals("游戏1001", new JSONObject(bed.engine().runJson).getString("gameName"));
        assertEquals("1.0", bed.player().getPluginVersion());
    }

    // the engine comes from the given URL; the server knows no such engine
    @Test
    public void runDescription_loadsTheLocalEngine() throws Exception {
        bed.makeEngineJar("local.jar", "engine_local_url", "2.0");
        bed.view.useLocalEngine("engine_local_url", bed.server.fileUrl("local.jar"));
        JSONObject run = new JSONObject().put("engineName", "engine_local_url").put("gameId", "2001")
                .put("gameName", "本地游戏").put("gameIconUrl", bed.server.fileUrl("2001.png"))
                .put("gameUrl", bed.server.getUrl() + "/game/2001").put("orientation", "portrait");
        // A JSON run description replaces the GameStartInfo. The game info is taken from it.
        bed.view.run(run);

        assertTrue(bed.waitGameShown());
        assertEquals("2.0", bed.player().getPluginVersion());
        assertEquals("2001", bed.view.getGameInfo().gameId);
    }

    // a run description without its game name ends on the error: no engine loads after it
    @Test
    public void runDescriptionWithoutGameName_showsTheErrorOnly() throws Exception {
        bed.addGame("2002", "engine_no_game_name");
        bed.view.run(new JSONObject().put("engineName", "engine_no_game_name").put("gameId", "2002"));
        assertTrue(waitError(ErrorType.RUNTIME_GAME_LOADING_ERROR));

        // Once no GameEngineLoad thread is left and the main looper is idle, any late engine work
        // would have run. The steps must still be only [-2].
        assertTrue(GameTestBed.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("GameEngineLoad"))));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(-2), bed.player().mGameStartStep);
        assertEquals(ErrorType.RUNTIME_GAME_LOADING_ERROR, bed.view.loadingController.getErrorType());
    }

    /** Runs what is queued on a worker thread so far; the tasks behind it wait. */
    private static void drain(GameHanderThreadBase worker) throws InterruptedException {
        // The latch task runs after everything queued before it. The 10-second cap turns a stuck
        // worker into a failure.
        CountDownLatch done = new CountDownLatch(1);
        worker.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    // the splash tips rotate; a shorter list from the server restarts them at its first tip
    @Test
    public void splashTipsUpdate_restartsTheRotation() throws Exception {
        bed.games().setSplashTips("一", "二", "三");
        GameSplashTipsManager.getInstance().load();
        // The tips are fetched on the net thread. Draining makes sure they are in before the
        // loading view is shown.
        drain(GameNetAsyncWorkThread.getInstance());
        // Stage 4 shows the loading view with the tips.
        bed.view.onGamePrepareProgress(4, 0, "", null, null);
        // The loading view is the pause label's grandparent, so this depends on that nesting.
        GamePlayerLoadingView loadingView = (GamePlayerLoadingView) bed.findView(GamePlayerLoadingController.IDC_BTN_PAUSE)
                .getParent().getParent();
        ShadowLooper.idleMainLooper();
        // Three seconds in, the rotation has moved from "一" to "二".
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("二", loadingView.mTipsText);

        bed.games().setSplashTips("四");
        GameSplashTipsManager.getInstance().load();
        drain(GameNetAsyncWorkThread.getInstance());
        // With the one-tip list, the next turn shows "四" instead of going on to the old third tip.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("四", loadingView.mTipsText);
    }

    // the game-info error and its reload label
    @Test
    public void gameInfoFailure_retryAsksTheServerAgain() throws Exception {
        // Game 3001 is not registered yet, so the game info request fails. Registering it before
        // the retry lets the second request succeed.
        bed.startGame("3001");
        assertTrue(waitError(ErrorType.ERROR_GAME_IMFORATION));

        bed.addGame("3001", "engine_info_error");
        bed.findView(GamePlayerLoadingController.IDC_BTN_RETRY).performClick();
        assertTrue(bed.waitGameShown());
    }

    // the pause label stops the engine download midway and keeps the paused screen; tapping it
    // again resumes the download where it stopped. The package comes from a server of the test's
    // own that sends the first half at once and the rest when released, and answers a Range
    // request with the rest.
    @Test
    public void pausedDownload_retryResumesIt() throws Exception {
        File file = bed.makeEngineJar("held.jar", "engine_paused", "1.0");
        byte[] jar = Files.readAllBytes(file.toPath());
        CountDownLatch release = new CountDownLatch(1);
        List<String> ranges = new CopyOnWriteArrayList<String>();
        // Port 0 takes a free port, on loopback only.
        HttpServer held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        held.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // The player's open-ended form "bytes=N-" is read as N.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // 200 answers a full request and 206 a resumed one. The length is the bytes left after
            // "from".
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, jar.length - from);
            OutputStream out = exchange.getResponseBody();
            if (from == 0) {
                // The first request sends half, flushes, and holds the rest until released (at
                // most 10 seconds).
                from = jar.length / 2;
                out.write(jar, 0, from);
                out.flush();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            out.write(jar, from, jar.length - from);
            out.close();
        });
        held.start();
        try {
            InetSocketAddress address = held.getAddress();
            bed.games().addEngine("engine_paused", "http://" + address.getAddress().getHostAddress() + ":"
                    + address.getPort() + "/held.jar", "1", jar.length, GameFileUtils.getFileDigest(file, "MD5"));
            bed.games().addGame("3002", "游戏3002", "engine_paused");
            bed.startGame("3002");
            // the first half is on the screen: no progress of it is still on its way
            TextView label = (TextView) bed.findView(GamePlayerLoadingController.IDC_BTN_PAUSE);
            GamePlayerLoadingView loadingView = (GamePlayerLoadingView) label.getParent().getParent();
            // Progress is a whole percent: a 1001-byte jar gives 500 * 100 / 1001 = 49.
            assertTrue(GameTestBed.waitFor(() -> loadingView.mCurrentStatusProgress == jar.length / 2 * 100 / jar.length));

            // Pause comes before the release, so the held first response is still open when the
            // download stops.
            label.performClick();
            release.countDown();
            assertTrue(GameTestBed.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("GameEngineLoad"))));
            ShadowLooper.idleMainLooper();
            assertEquals(LoadingType.PLUGIN_LOADING_PAUSE, loadingView.getLoadingType());
            assertEquals("继续下载", label.getText().toString());
            assertEquals(ErrorType.NONE, loadingView.getErrorType());

            label.performClick();
            assertTrue(bed.waitGameShown());
            // The first request is full. The second resumes at the half, e.g. "bytes=500-".
            assertEquals(2, ranges.size());
            assertEquals("bytes=" + jar.length / 2 + "-", ranges.get(1));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            held.stop(0);
        }
    }

    // a download the host refuses ends in the engine error with its reload label
    @Test
    public void refusedDownload_showsTheError() throws Exception {
        bed.addGame("3003", "engine_refused");
        holdDownloads();
        bed.startGame("3003");
        assertTrue(GameTestBed.waitFor(() -> asks.size() == 1));

        // Answering false refuses the download.
        asks.get(0).onReceiveValue(false);
        assertTrue(waitError(ErrorType.PLUGIN_LOAD_ERROR));
        // The label carries padding spaces.
        assertEquals(" 重新加载 ", ((TextView) bed.findView(GamePlayerLoadingController.IDC_BTN_RETRY)).getText().toString());
    }

    /** An engine of the host's own whose start fails. */
    public static class FailingEngine extends StubGameEngine {
        @Override
        public void game_engine_init(String runJson) {
            throw new IllegalStateException("init failed");
        }
    }

    // an engine that fails to start ends on its error, whose label asks the host to reboot
    @Test
    public void engineInitFailure_rebootsThroughTheHost() throws Exception {
        // The jar names FailingEngine as its engine class, so the game's engine init throws.
        bed.makeEngineJar("engine_init_fail.jar", "engine_init_fail", "1.0", FailingEngine.class.getName());
        bed.games().addEngineFile("engine_init_fail", "1", "engine_init_fail.jar");
        bed.games().addGame("3004", "游戏3004", "engine_init_fail");
        bed.startGame("3004");
        assertTrue(waitError(ErrorType.ENGINE_INIT_ERROR));

        // On ENGINE_INIT_ERROR the label asks the host to reboot rather than retrying, and it does
        // so within the click.
        bed.findView(GamePlayerLoadingController.IDC_BTN_RETRY).performClick();
        assertEquals(1, bed.viewClient.reboots.size());
    }

    @Test
    public void backKeyWhileLoading_exits() throws Exception {
        bed.addGame("1201", "engine_exit");
        // Held downloads keep the loading screen up, so the back key arrives while loading.
        holdDownloads();
        bed.startGame("1201");
        assertTrue(GameTestBed.waitFor(() -> asks.size() == 1));
        assertTrue(bed.view.isLoadingViewShowing());

        // True means the view consumed the back key.
        assertTrue(bed.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, bed.viewClient.closes.size());
        // The close carries the run description, so the host can tell which game closed.
        assertEquals("1201", bed.viewClient.closes.get(0).runJson.getString("gameId"));
        assertFalse(bed.viewClient.closes.get(0).gameViewShown);
    }

    // an exit before the menu is prepared leaves no menu behind
    @Test
    public void exitBeforeTheMenuIsReady_addsNoMenu() throws Exception {
        bed.addGame("1202", "engine_early_exit");
        // Work queued on the async thread waits until released, so exit() comes before that work
        // runs.
        CountDownLatch held = GameTestBed.hold(GamePlayerAsyncWorkThread.getInstance());
        bed.startGame("1202");
        assertTrue(bed.waitGameShown());
        assertTrue(GameTestBed.waitFor(() -> bed.view.menuController != null));

        bed.view.exit();
        held.countDown();
        // Releasing, draining and idling let the held work finish. The view must still have no
        // children.
        drain(GamePlayerAsyncWorkThread.getInstance());
        ShadowLooper.idleMainLooper();
        assertEquals(0, bed.view.getChildCount());
    }

    @Test
    public void orientationFromGameInfo_rotatesTheScreen() throws Exception {
        // addGame returns the game record, so its orientation is set before the start.
        bed.addGame("1301", "engine_orientation").orientation = "landscape";
        bed.startGame("1301");

        assertTrue(GameTestBed.waitFor(
                () -> bed.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        assertTrue(bed.waitGameShown());
    }
}
