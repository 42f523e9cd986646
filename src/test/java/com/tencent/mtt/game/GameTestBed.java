package com.tencent.mtt.game;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.tencent.mtt.game.base.thread.GameHanderThreadBase;
import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.export.GameRuntimeEnv;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.internal.gameplayer.GameEngineInfo;
import com.tencent.mtt.game.internal.gameplayer.GamePlayer;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerViewImpl;
import com.tencent.mtt.game.stubs.StubGameFuncs;
import com.tencent.mtt.game.stubs.StubGameServer;
import com.tencent.mtt.game.stubs.StubServiceClient;
import com.tencent.mtt.game.stubs.StubViewClient;
import com.tencent.smtt.gameengine.StubGameEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Shared test set-up: the stand-in server with the settings pointed at it, an Activity showing a
 * GamePlayerViewImpl with the stand-in host clients, engine packages and games on the server, and
 * a polling wait that runs the main looper.
 */
public class GameTestBed {
    /**
     * This is written as engineClass into the engine packages, so it must be StubGameEngine's
     * exact class name.
     */
    public static final String ENGINE_CLASS = "com.tencent.smtt.gameengine.StubGameEngine";

    public final Application app;
    public final StubGameServer server;
    public final Activity activity;
    public final GamePlayerViewImpl view;
    public final StubViewClient viewClient;
    public final StubServiceClient serviceClient;

    public GameTestBed() throws IOException {
        this(0);
    }

    /** envMode 1 turns on the minimize button. */
    public GameTestBed(int envMode) throws IOException {
        app = RuntimeEnvironment.getApplication();
        GameEnvUtils.setApplicationContext(app);
        // Each test bed gets its own fresh files folder.
        server = new StubGameServer(Files.createTempDirectory("stub_server_files").toFile());
        server.start();
        GameEnvUtils.setGameServerUrl(server.getGameServerUrl());
        GameEnvUtils.setPayServerUrl(server.getPayServerUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new GamePlayerViewImpl(activity, new GameRuntimeEnv(activity, envMode));
        viewClient = new StubViewClient();
        // Both clients are set before the view is shown.
        view.setGamePlayerViewClient(viewClient);
        serviceClient = new StubServiceClient(server);
        view.setGamePlayerServiceClient(serviceClient);
        activity.setContentView(view);
    }

    public StubGameFuncs games() {
        return server.funcs(StubGameFuncs.class);
    }

    /**
     * Writes an engine plug-in package into the server's files folder: a jar holding
     * <engineName>.properties (engineClass = StubGameEngine, pluginVersion) and 256 KB of filler,
     * so that its download takes several reads.
     */
    public File makeEngineJar(String fileName, String engineName, String pluginVersion) throws IOException {
        return makeEngineJar(fileName, engineName, pluginVersion, ENGINE_CLASS);
    }

    /** The same, naming another engine class. */
    public File makeEngineJar(String fileName, String engineName, String pluginVersion, String engineClass)
            throws IOException {
        File file = new File(server.getFilesDir(), fileName);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        try {
            zip.putNextEntry(new ZipEntry(engineName + ".properties"));
            zip.write(("engineClass=" + engineClass + "\npluginVersion=" + pluginVersion + "\n").getBytes("UTF-8"));
            zip.closeEntry();
            byte[] filler = new byte[256 * 1024];
            // A fixed seed gives the same bytes every run. Random bytes barely deflate, so the
            // package stays near 256 KB.
            new Random(1).nextBytes(filler);
            zip.putNextEntry(new ZipEntry("filler.bin"));
            zip.write(filler);
            zip.closeEntry();
        } finally {
            zip.close();
        }
        return file;
    }

    /**
     * A game on the server with its engine package (version "1", plug-in version "1.0") served.
     */
    public StubGameFuncs.Game addGame(String gameId, String engineName) throws IOException {
        // The package file is named engineName + ".jar", the name the server entry below refers
        // to.
        makeEngineJar(engineName + ".jar", engineName, "1.0");
        games().addEngineFile(engineName, "1", engineName + ".jar");
        return games().addGame(gameId, "游戏" + gameId, engineName);
    }

    public void startGame(String gameId) {
        GameStartInfo startInfo = new GameStartInfo();
        startInfo.gameId = gameId;
        view.run(startInfo);
    }

    /** Runs the main looper until the game's view shows (stage 8); false after 10 s. */
    public boolean waitGameShown() {
        // Shown means the engine exists, the loading screen is gone, and the engine's view sits
        // directly in the player view.
        return waitFor(() -> engine() != null && !view.isLoadingViewShowing()
                && engine().game_engine_get_view().getParent() == view);
    }

    public GamePlayer player() {
        // The field names here must match the private fields. After a rename this throws and fails
        // the test.
        return (GamePlayer) get(view, GamePlayerViewImpl.class, "mGamePlayer");
    }

    /** The running engine, null before it is installed. */
    public StubGameEngine engine() {
        return (StubGameEngine) get(player(), GamePlayer.class, "gameEngine");
    }

    /** The first view with this id under the player view (0 is the loading screen's retry / close label). */
    public View findView(int id) {
        return view.findViewById(id);
    }

    /** Stops an engine load still running and the server. */
    public void close() {
        // This runs first, so a load still running cannot touch the window or the server after
        // they are gone.
        player().stopDownload();
        // Work that ends after the test must not redraw this Activity's window in the next test.
        activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
        server.stop();
        // The static is reset so the next test does not see this test's engine URLs.
        GameEngineInfo.localEngineUrls = null;
    }

    /** Runs the main looper until the condition holds; false after 10 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        // A wall-clock deadline. The main looper runs before each check, so main-thread callbacks
        // arrive. The condition is checked once more at the end.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Holds a worker thread, and what is posted to it behind, until the returned latch is counted down (10 s at most). */
    public static CountDownLatch hold(GameHanderThreadBase worker) {
        CountDownLatch release = new CountDownLatch(1);
        // Blocks the worker thread, so anything posted to it later waits behind this. After 10 s
        // it goes on even if never released, so a forgotten latch cannot hang the tests.
        worker.post(() -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        return release;
    }

    /** Forgets the logins and login listeners that earlier tests left in the process-wide account manager. */
    public static void resetAccounts() throws ReflectiveOperationException {
        // The field name must match the account manager's singleton field, and it is set to null.
        Field field = com.tencent.mtt.game.internal.gameservice.account.GameAccountManager.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The game logs in with "qq" through the engine's runtime proxy; answers its result, null after 10 s. */
    public org.json.JSONObject login() throws org.json.JSONException {
        java.util.concurrent.atomic.AtomicReference<org.json.JSONObject> result = new java.util.concurrent.atomic.AtomicReference<>();
        // The game must already be shown, since the call goes through engine().
        engine().getRuntimeProxy().x5GamePlayer_login(new org.json.JSONObject().put("loginType", "qq"), result::set);
        // The outcome of the wait is ignored; a timeout shows as a null return.
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * Any reflection failure becomes a RuntimeException, which fails the calling test.
     */
    private static Object get(Object obj, Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(obj);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
