package com.tencent.mtt.game.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.export.GameRuntimeEnv;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerViewImpl;
import com.tencent.mtt.game.stubs.StubGameFuncs;
import com.tencent.mtt.game.stubs.StubGameServer;
import com.tencent.mtt.game.stubs.StubServiceClient;
import com.tencent.mtt.game.stubs.StubViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertTrue;

/**
 * The host's part, as a browser does it: an Activity shows GamePlayerViewImpl with the host's
 * clients, the game server (the stand-in) knows one game and serves its engine package, and the
 * game is started by its id. Prints each loading stage the host's screen showed and saves a
 * picture of the screen as target/game-player-example.png.
 * Run: mvn -B -ntp test -Dtest=GamePlayerExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GamePlayerExample {

    @Test
    public void startGameById() throws Exception {
        // The game server with one game and its engine plug-in package.
        StubGameServer server = new StubGameServer(Files.createTempDirectory("example_files").toFile());
        server.start();
        ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(server.getFilesDir(), "demo.jar")));
        jar.putNextEntry(new ZipEntry("demo.properties"));
        // The properties entry is named after the engine, "demo", which is the name addEngineFile
        // and addGame use below.
        jar.write("engineClass=com.tencent.smtt.gameengine.StubGameEngine\npluginVersion=1.0\n".getBytes("UTF-8"));
        jar.putNextEntry(new ZipEntry("engine.so"));
        // 3 << 20 is 3,145,728 bytes (3 MB). Random bytes barely compress, so the jar stays near
        // that size, and seed 7 gives the same bytes on every run.
        byte[] engineCode = new byte[3 << 20];
        new Random(7).nextBytes(engineCode);
        jar.write(engineCode);
        jar.close();
        StubGameFuncs games = server.funcs(StubGameFuncs.class);
        // The engine file is registered before the game that refers to it by the engine name
        // "demo".
        games.addEngineFile("demo", "1", "demo.jar");
        games.addGame("1001", "示例游戏", "demo");

        // The host: settings pointed at the server, the player view in an Activity, then run.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These settings point the player at the stub server. They are set before run(), which
        // fetches the game by its id from that server.
        GameEnvUtils.setApplicationContext(activity.getApplicationContext());
        GameEnvUtils.setGameServerUrl(server.getGameServerUrl());
        GameEnvUtils.setPayServerUrl(server.getPayServerUrl());
        GamePlayerViewImpl player = new GamePlayerViewImpl(activity, new GameRuntimeEnv(activity));
        player.setGamePlayerViewClient(new StubViewClient());
        player.setGamePlayerServiceClient(new StubServiceClient(server));
        activity.setContentView(player);
        GameStartInfo startInfo = new GameStartInfo();
        startInfo.gameId = "1001";
        player.run(startInfo);

        // Insertion order keeps the stages in the order they were first seen. The set drops the
        // same text seen again on later passes.
        Set<String> stages = new LinkedHashSet<String>();
        long end = System.currentTimeMillis() + 20000;
        // The 20-second deadline ends the loop with a failure if the game view and menu never both
        // appear.
        while (player.isLoadingViewShowing() || player.getChildCount() < 2) { // the game view, then the menu
            // One main-looper task at a time, so that each loading text is seen.
            if (ShadowLooper.shadowMainLooper().isIdle()) {
                // An idle main looper only means the background work has not posted its next step
                // yet. A short sleep gives it time before polling again.
                Thread.sleep(5);
            } else {
                ShadowLooper.shadowMainLooper().runOneTask();
            }
            collectTexts(player, stages);
            assertTrue("the game did not show in time", System.currentTimeMillis() < end);
        }
        for (String stage : stages) {
            System.out.println("loading screen: " + stage);
        }
        System.out.println("game view and menu shown: " + player.getGameInfo().gameName);

        // The display is w360dp-h640dp at xhdpi (density 2.0), which gives 720 x 1280 pixels.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        View decor = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at the display size before drawing, so the
        // picture covers the whole screen.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/game-player-example.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen saved: target/game-player-example.png");
        server.stop();
    }

    /**
     * Only shown, non-empty TextViews are collected, so hidden labels never count as a stage.
     */
    private static void collectTexts(View view, Set<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
