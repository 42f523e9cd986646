package com.tencent.mtt.game.internal.gameplayer.view.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.mtt.game.GameTestBed;
import com.tencent.mtt.game.stubs.StubMenuFuncs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The topic circle's forum URL from the game server, opened through the host. */
@RunWith(RobolectricTestRunner.class)
public class GameTopicCircleTest {
    private static final String GAME = "9001";

    private GameTestBed bed;
    /**
     * A concurrent list so the proxy's callback can add answers while the test reads them.
     */
    private final List<JSONObject> answers = new CopyOnWriteArrayList<JSONObject>();

    @Before
    public void setUp() throws Exception {
        bed = new GameTestBed();
        bed.addGame(GAME, "engine_topic");
        bed.startGame(GAME);
        assertTrue(bed.waitGameShown());
    }

    @After
    public void tearDown() {
        bed.close();
    }

    @Test
    public void forumUrlFromTheServer_getsFromChannelAndGameId() throws Exception {
        bed.server.funcs(StubMenuFuncs.class).setForumUrl(GAME, "http://forum.example/circle#/topic/1");

        bed.engine().getRuntimeProxy().x5GamePlayer_open_topicCircle(new JSONObject(), answers::add);
        assertTrue(GameTestBed.waitFor(() -> !bed.viewClient.openedUrls.isEmpty()));
        // The expected URL has from, ch and gameId inserted as a query before the fragment, with
        // the fragment kept at the end.
        assertEquals(Arrays.asList("http://forum.example/circle?from=011&ch=20&gameId=" + GAME + "#/topic/1"),
                bed.viewClient.openedUrls);
        // The proxy answers 0 here, and in the failure case below as well.
        assertEquals(0, answers.get(0).getInt("result"));
    }

    @Test
    public void serverFailure_opensNothingAndTellsTheUser() throws Exception {
        // the server holds no forum for this game
        bed.engine().getRuntimeProxy().x5GamePlayer_open_topicCircle(new JSONObject(), answers::add);
        assertTrue(GameTestBed.waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(bed.viewClient.openedUrls.isEmpty());
        assertEquals(0, answers.get(0).getInt("result"));

        // a failure answer that carries a URL: the URL is opened without the gameId
        GameTopicCircle.getInstance().getCircleConfigCallback(
                "{\"result\":" + GameTopicCircle.MSG_ON_WUP_FAIL + ",\"url\":\"http://forum.example/c#/t\"}");
        assertEquals(Arrays.asList("http://forum.example/c?from=011&ch=20#/t"), bed.viewClient.openedUrls);
    }
}
