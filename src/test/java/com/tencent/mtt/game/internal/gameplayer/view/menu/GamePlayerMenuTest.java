package com.tencent.mtt.game.internal.gameplayer.view.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mtt.game.GameTestBed;
import com.tencent.mtt.game.base.data.ToastOnMenuInfo;
import com.tencent.mtt.game.stubs.StubAccountFuncs;
import com.tencent.mtt.game.stubs.StubMenuFuncs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The floating menu after stage 8. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayerMenuTest {
    /**
     * Game registered with the bed in setUp; it is also the gameId expected in close descriptions
     * and used in push game lists.
     */
    private static final String GAME = "8001";
    private static final String MORE_GAMES_URL = "http://games.example/more";
    /**
     * View ids looked up through bed.findView; the tests depend on the menu giving its hover
     * button, main button, items and bubble exactly these ids.
     */
    public static final int ID_HOVER = 256;
    public static final int ID_COLLAPSE = 512;
    public static final int ID_GIFT = 770;
    public static final int ID_SHARE = 772;
    public static final int ID_EXIT = 773;
    public static final int ID_MORE_GAME = 774;
    public static final int ID_BUBBLE = 1025;

    private GameTestBed bed;

    @Before
    public void setUp() throws Exception {
        // Reset before building the bed so a login left by an earlier test cannot bring operation
        // info or satisfy a push's qbid filter.
        GameTestBed.resetAccounts();
        bed = new GameTestBed();
        bed.addGame(GAME, "engine_menu");
        bed.games().addMenu(GAME, StubMenuFuncs.MENU_TYPE_MORE_GAME, MORE_GAMES_URL);
    }

    @After
    public void tearDown() throws Exception {
        bed.close();
        GameTestBed.resetAccounts();
    }

    /** Runs the main looper with its clock moving (animations, delays) until the condition holds; false after 10 s. */
    public static boolean advanceUntil(BooleanSupplier condition) {
        // The deadline is in wall-clock time. The condition is checked before each step, so one
        // that already holds returns without moving the clock, and a last check after the deadline
        // catches a condition met by the final step.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            // Moves the main looper's clock forward 50 ms and runs whatever became due, which is
            // how animations and delayed posts finish inside the loop.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            SystemClock.sleep(5);
        }
        return condition.getAsBoolean();
    }

    /** Starts the game and waits for the menu's hover button. */
    public static void startWithMenu(GameTestBed bed, String gameId) {
        bed.startGame(gameId);
        // The hover button is only searched for once the game view has been shown.
        assertTrue(bed.waitGameShown());
        assertTrue(advanceUntil(() -> bed.findView(ID_HOVER) != null));
    }

    /** Taps the hover button once it rests hidden at the edge, and waits for the expanded menu. */
    public static void expandMenu(GameTestBed bed) {
        final GamePlayerMenuHoverButton hover = (GamePlayerMenuHoverButton) bed.findView(ID_HOVER);
        // The touch point is taken from the hover's translation, so it is read only after the
        // hover has settled in HIDDEN.
        assertTrue(advanceUntil(() -> hover.state == GamePlayerMenuController.STATE.HIDDEN));
        // Count taken before the tap; the wait below compares against it, so a show message from
        // an earlier expansion in the same test cannot satisfy it.
        int shows = menuMessages(bed, "hover_menu_show");
        long t = SystemClock.uptimeMillis();
        // DOWN and UP go to the same point, 10 px inside the hover's translated origin, 50 ms
        // apart with no move in between.
        float x = hover.getTranslationX() + 10;
        float y = hover.getTranslationY() + 10;
        hover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        hover.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // the engine is told the menu shows once it is expanded
        assertTrue(advanceUntil(() -> menuMessages(bed, "hover_menu_show") > shows));
    }

    /**
     * Counts engine messages whose "type" equals the given type; messages without a type never
     * match a non-empty type.
     */
    static int menuMessages(GameTestBed bed, String type) {
        int n = 0;
        for (JSONObject msg : bed.engine().receivedMsgs) {
            if (type.equals(msg.optString("type"))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void tapExpandsTheItems_moreGamesOpensItsUrl_exitCloses() throws Exception {
        startWithMenu(bed, GAME);
        expandMenu(bed);
        // no operation info: no gift item
        assertNull(bed.findView(ID_GIFT));
        View moreGames = bed.findView(ID_MORE_GAME);
        assertNotNull(moreGames);

        // One click must open exactly one URL, the registered one; the wait below uses == 1
        // because this is the first fold in this test.
        moreGames.performClick();
        assertEquals(Arrays.asList(MORE_GAMES_URL), bed.viewClient.openedUrls);
        // the menu folds again
        assertTrue(advanceUntil(() -> menuMessages(bed, "hover_menu_hide") == 1));

        // the exit item closes the player: the host gets the game's run description
        expandMenu(bed);
        // After a second expansion, exit must produce exactly one close request whose run JSON
        // names this game and which records the game view as shown.
        bed.findView(ID_EXIT).performClick();
        assertEquals(1, bed.viewClient.closes.size());
        assertEquals(GAME, bed.viewClient.closes.get(0).runJson.getString("gameId"));
        assertTrue(bed.viewClient.closes.get(0).gameViewShown);
    }

    @Test
    public void itemInsertedFirstShowsItsOwnTitle_itemsCentredOnAResizedMainButton() {
        startWithMenu(bed, GAME);
        View hover = bed.findView(ID_HOVER);
        // The button set is taken as child 1 of the hover's parent, so this relies on that
        // parent's child order.
        GamePlayerMenuBtnsView menu = (GamePlayerMenuBtnsView) ((ViewGroup) hover.getParent()).getChildAt(1);
        // Item 780 is inserted at position 0 with a title, and the returned object's size is set
        // to 60 before expanding, so the layout is computed with that size.
        menu.addSubButton(0, 780, null, "新项目", "new").setButtonSize(60);
        expandMenu(bed);
        // each item's title is added just before its button
        View item = bed.findView(780);
        assertEquals("新项目", ((TextView) menu.getChildAt(menu.indexOfChild(item) - 1)).getText().toString());
        // the items sit centred on the main button of the set size
        View main = bed.findView(ID_COLLAPSE);
        // Centres are compared as translationX plus half the layout width, within 1 px; e.g. a
        // main button at 100 with width 60 has centre 130, so an item of width 40 must sit at 110.
        assertEquals(main.getTranslationX() + main.getLayoutParams().width / 2f,
                item.getTranslationX() + item.getLayoutParams().width / 2f, 1f);
    }

    @Test
    public void hoverHiddenInsideTheArea_comesOutToExpandAndHidesAgain() {
        startWithMenu(bed, GAME);
        final GamePlayerMenuHoverButton hover = (GamePlayerMenuHoverButton) bed.findView(ID_HOVER);
        // no overflow: the hidden hover rests inside the area
        hover.setOverflowSpace(0);
        expandMenu(bed);
        bed.findView(ID_COLLAPSE).performClick();
        assertTrue(advanceUntil(() -> hover.state == GamePlayerMenuController.STATE.HIDDEN));
    }

    @Test
    public void loginBringsTheOperationInfo_giftItemAndBubble() throws Exception {
        // The account and both operations are registered before the game starts, keyed by the
        // returned qbId; the gift URL holds a {nickname} placeholder and -1 as its last value, the
        // operation a title and a time one hour ahead in seconds.
        String qbId = bed.server.funcs(StubAccountFuncs.class).addAccount("qq", "20001", "QQ玩家", "");
        StubMenuFuncs menus = bed.server.funcs(StubMenuFuncs.class);
        menus.addMenuOperation(GAME, qbId, StubMenuFuncs.MENU_TYPE_GIFT, 0, "http://gift.example/?nickname={nickname}", "", -1);
        menus.addMenuOperation(GAME, qbId, StubMenuFuncs.MENU_TYPE_OPERATION, 0, "http://op.example/",
                "首充优惠", System.currentTimeMillis() / 1000 + 3600);
        startWithMenu(bed, GAME);

        // The bubble is only expected after login, so the operation info is tied to the signed-in
        // account.
        bed.login();
        assertTrue(advanceUntil(() -> bed.findView(ID_BUBBLE) != null));
        assertEquals("首充优惠", ((GamePlayerMenuBubbleView) bed.findView(ID_BUBBLE)).getText().toString());

        expandMenu(bed);
        bed.findView(ID_GIFT).performClick();
        assertEquals(1, bed.viewClient.openedUrls.size());
        String giftUrl = bed.viewClient.openedUrls.get(0);
        // The gift URL keeps its prefix but must no longer contain the placeholder.
        assertTrue(giftUrl, giftUrl.startsWith("http://gift.example/?nickname="));
        assertFalse(giftUrl, giftUrl.contains("{nickname}"));
    }

    /**
     * Builds a push where only the filter type, qbid and game list vary; menu item, action type,
     * title and URL are fixed for every call.
     */
    private static ToastOnMenuInfo push(int filterType, String qbid, String... gameIds) {
        ToastOnMenuInfo info = new ToastOnMenuInfo();
        info.filterType = filterType;
        info.gameIdList = new ArrayList<String>(Arrays.asList(gameIds));
        info.qbid = qbid;
        info.menuItem = 2;
        info.actionType = 0;
        info.title = "新活动上线";
        info.param = "http://push.example/event";
        return info;
    }

    @Test
    public void pushMessages_areFilteredByGameListAndQbid() {
        startWithMenu(bed, GAME);

        // filter 2 leaves out the listed games, filter 1 keeps only them
        assertFalse(bed.view.handlePushMsg(push(2, null, GAME)));
        assertFalse(bed.view.handlePushMsg(push(1, null, "other")));
        // a qbid must be the logged-in user's; nobody is logged in
        assertFalse(bed.view.handlePushMsg(push(1, "123456", GAME)));
        assertNull(bed.findView(ID_BUBBLE));

        // handlePushMsg returns true only for the accepted push; the bubble then appears
        // asynchronously, hence the wait.
        assertTrue(bed.view.handlePushMsg(push(1, null, GAME)));
        assertTrue(advanceUntil(() -> bed.findView(ID_BUBBLE) != null));
        View bubble = bed.findView(ID_BUBBLE);
        assertEquals("新活动上线", ((GamePlayerMenuBubbleView) bubble).getText().toString());
        // a jump push opens its URL when tapped
        bubble.performClick();
        // The URL is opened after the click returns, so it is waited for rather than asserted at
        // once.
        assertTrue(advanceUntil(() -> bed.viewClient.openedUrls.contains("http://push.example/event")));
    }
}
