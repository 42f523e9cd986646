/*
 * Checks that sharing and sending to desktop reach the host's service client with the expected
 * JSON and the game's icon bitmap. setUp registers a game, writes a 16x16 PNG icon into the server
 * folder, starts the game with its menu and waits until the icon bitmap is loaded, because later
 * asserts compare bitmaps by identity. Shares from the game go through the engine's runtime proxy
 * with a callback that collects answers; the share from the menu is a click on its share item.
 */
package com.tencent.mtt.game.internal.gameplayer.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.mtt.game.GameTestBed;
import com.tencent.mtt.game.export.utils.info.GameInfo;
import com.tencent.mtt.game.internal.gameplayer.view.menu.GamePlayerMenuTest;
import com.tencent.mtt.game.stubs.StubServiceClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** Share and send to desktop, from the game and from the menu, reach the host. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayerShareProxyTest {
    private static final String GAME = "7001";

    private GameTestBed bed;
    private GameInfo info;
    /**
     * Answers given to the proxy callbacks; copy-on-write because they may arrive off the test
     * thread while it polls.
     */
    private final List<JSONObject> answers = new CopyOnWriteArrayList<JSONObject>();

    @Before
    public void setUp() throws Exception {
        bed = new GameTestBed();
        bed.addGame(GAME, "engine_share");
        // the game's icon, served where the game info points
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png",
                new File(bed.server.getFilesDir(), GAME + ".png"));
        GamePlayerMenuTest.startWithMenu(bed, GAME);
        info = bed.view.getGameInfo();
        // Waiting here makes sure the shares carry the loaded icon instead of none.
        assertTrue(GameTestBed.waitFor(() -> info.gameIconBitmap != null));
    }

    @After
    public void tearDown() {
        bed.close();
    }

    @Test
    public void shareFromTheGameAndFromTheMenu_reachesTheHost() throws Exception {
        JSONObject params = new JSONObject().put("title", "来挑战我").put("description", "我拿了100分")
                .put("img_url", "http://img.example/1.png").put("url", "http://game.example/7001");
        // The answer arrives through the callback; result 0 is the expected reply.
        bed.engine().getRuntimeProxy().x5GamePlayer_share(params, answers::add);
        assertTrue(GameTestBed.waitFor(() -> answers.size() == 1));
        assertEquals(0, answers.get(0).getInt("result"));
        StubServiceClient.Shared fromGame = bed.serviceClient.shares.get(0);
        JSONObject json = new JSONObject(fromGame.json);
        assertEquals("来挑战我", json.getString("title"));
        assertEquals("http://game.example/7001", json.getString("url"));
        // A share from the game is marked 19, one from the menu 18.
        assertEquals(19, json.getInt("from_where"));
        // The host gets the same bitmap instance the game info holds, not a copy.
        assertSame(info.gameIconBitmap, fromGame.icon);

        GamePlayerMenuTest.expandMenu(bed);
        bed.findView(GamePlayerMenuTest.ID_SHARE).performClick();
        // The menu share is recorded by the time the click returns, so it is checked without
        // waiting.
        assertEquals(2, bed.serviceClient.shares.size());
        json = new JSONObject(bed.serviceClient.shares.get(1).json);
        // With no parameters from the game, the menu share is built from GameInfo: name as title,
        // description containing the name, icon url and game url.
        assertEquals(info.gameName, json.getString("title"));
        assertTrue(json.getString("description").contains(info.gameName));
        assertEquals(info.gameIconUrl, json.getString("img_url"));
        assertEquals(info.gameUrl, json.getString("url"));
        assertEquals(18, json.getInt("from_where"));
    }

    @Test
    public void sendToDesktop_reachesTheHostWithNameUrlIdAndIcon() throws Exception {
        // Empty parameters: name, id and url all come from the game's info.
        bed.engine().getRuntimeProxy().x5GamePlayer_send_to_desktop(new JSONObject(), answers::add);
        assertTrue(GameTestBed.waitFor(() -> answers.size() == 1));
        assertEquals(0, answers.get(0).getInt("result"));

        StubServiceClient.Shared sent = bed.serviceClient.desktopSends.get(0);
        assertEquals("游戏" + GAME, sent.gameName);
        JSONObject json = new JSONObject(sent.json);
        assertEquals("游戏" + GAME, json.getString("gameName"));
        assertEquals(GAME, json.getString("gameId"));
        // The desktop url ends with gameId=7001 for this game.
        assertTrue(json.getString("url"), json.getString("url").endsWith("gameId=" + GAME));
        assertNotNull(sent.icon);
        assertSame(info.gameIconBitmap, sent.icon);
    }
}
