/*
 * Tests recharge started from the menu's operation bubble. setUp clears stored accounts, starts a
 * game and waits until the menu view is attached to the player view; tearDown clears accounts
 * again so login state does not carry into other tests. Without a login the tap opens the portal
 * recharge url built with empty arguments; with a login it sends a midas pay order to the host,
 * and the server sees the login's openid with amount 0.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.tencent.mtt.game.GameTestBed;
import com.tencent.mtt.game.export.utils.info.GameResultCode;
import com.tencent.mtt.game.internal.gameservice.recharge.RechargeManager;
import com.tencent.mtt.game.stubs.StubPayFuncs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The menu's operation bubble with the recharge action.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeFromMenuTest {
    private static final String GAME = "11001";
    /**
     * Action type passed to requestNewOperationMsg; ID_BUBBLE is the bubble view's id looked up
     * after the request.
     */
    private static final int ACTION_TYPE_OPER = 1;
    private static final int ID_BUBBLE = 1025;

    private GameTestBed bed;

    @Before
    public void setUp() throws Exception {
        GameTestBed.resetAccounts();
        bed = new GameTestBed();
        bed.addGame(GAME, "engine_recharge");
        bed.startGame(GAME);
        assertTrue(bed.waitGameShown());
        // menuController stays null until the menu is created, so both it and the view's
        // attachment are polled.
        assertTrue(GameTestBed.waitFor(() -> bed.view.menuController != null
                && bed.view.menuController.getView().getParent() == bed.view));
    }

    @After
    public void tearDown() throws Exception {
        bed.close();
        GameTestBed.resetAccounts();
    }

    /** Shows a recharge bubble and taps it. */
    private void tapRechargeBubble() {
        bed.view.menuController.requestNewOperationMsg(ACTION_TYPE_OPER, "充值有礼", -1, "");
        View bubble = null;
        // the bubble waits for the hover button's animations
        for (int i = 0; i < 200 && (bubble = bed.findView(ID_BUBBLE)) == null; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no bubble", bubble);
        bubble.performClick();
    }

    @Test
    public void rechargeWithoutLogin_opensThePortalPage() {
        tapRechargeBubble();
        assertTrue(GameTestBed.waitFor(() -> !bed.viewClient.openedUrls.isEmpty()));
        // The latest opened url is compared, so any earlier openings do not matter.
        assertEquals(RechargeManager.getPortalRechargeUrl("", ""),
                bed.viewClient.openedUrls.get(bed.viewClient.openedUrls.size() - 1));
        // No pay order is sent without a login.
        assertTrue(bed.serviceClient.payOrders.isEmpty());
    }

    @Test
    public void rechargeOfALoggedInUser_goesToTheHostPay() throws Exception {
        JSONObject login = bed.login();
        assertEquals(GameResultCode.RET_SUCCESS, login.getInt("result"));
        // Counts opened urls before the tap so the test can show the tap opened no page.
        int urls = bed.viewClient.openedUrls.size();

        tapRechargeBubble();
        assertTrue(GameTestBed.waitFor(() -> !bed.serviceClient.payOrders.isEmpty()));
        assertEquals("midas", bed.serviceClient.payOrders.get(0).getString("kind"));
        // a recharge without an order: the amount is chosen in the pay page
        JSONObject midasOrder = bed.server.funcs(StubPayFuncs.class).getLastMidasOrder();
        // The order carries the openid from the login reply.
        assertEquals(login.getString("qbopenid"), midasOrder.getString("sQBOpenid"));
        assertEquals(0, midasOrder.getInt("iAmount"));
        // The count is unchanged: a logged-in recharge opens no page.
        assertEquals(urls, bed.viewClient.openedUrls.size());
    }
}
