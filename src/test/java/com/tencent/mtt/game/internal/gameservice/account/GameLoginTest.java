package com.tencent.mtt.game.internal.gameservice.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.tencent.mtt.game.GameTestBed;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.info.GameResultCode;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.stubs.StubAccountFuncs;
import com.tencent.smtt.gameengine.IGameEngineRuntimeProxy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game logs in through the engine's runtime proxy; the host stand-in signs in, the
 * server stand-in gives the qbId and the game-center login.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLoginTest {
    private static final String GAME = "5001";

    private GameTestBed bed;
    private StubAccountFuncs accounts;

    @Before
    public void setUp() throws Exception {
        GameTestBed.resetAccounts();
        bed = new GameTestBed();
        accounts = bed.server.funcs(StubAccountFuncs.class);
        bed.addGame(GAME, "engine_login");
        bed.startGame(GAME);
        assertTrue(bed.waitGameShown());
    }

    @After
    public void tearDown() throws Exception {
        bed.close();
        GameTestBed.resetAccounts();
    }

    private IGameEngineRuntimeProxy proxy() {
        return bed.engine().getRuntimeProxy();
    }

    /**
     * Waits for an answer, then requires exactly one, so a callback that answers twice fails the
     * test.
     */
    private static JSONObject await(List<JSONObject> results) {
        assertTrue("no answer", GameTestBed.waitFor(() -> !results.isEmpty()));
        assertEquals(1, results.size());
        return results.get(0);
    }

    private JSONObject getUserInfo() throws Exception {
        List<JSONObject> results = new CopyOnWriteArrayList<JSONObject>();
        proxy().x5GamePlayer_getUserInfo(new JSONObject(), results::add);
        return await(results);
    }

    @Test
    public void login_signsInGetsQbIdAndLogsInToTheGameCenter() throws Exception {
        List<String> fired = new CopyOnWriteArrayList<String>();
        // Registered before login so the listener sees this login's qbId, openid and nickname.
        GameAccountManager.getInstance().addOnLoginListener(
                (qbId, qbOpenId, nickName) -> fired.add(qbId + "/" + qbOpenId + "/" + nickName));

        JSONObject result = bed.login();

        assertEquals(result.toString(), GameResultCode.RET_SUCCESS, result.getInt("result"));
        String openId = result.getString("qbopenid");
        assertEquals(accounts.getQbOpenKey(GAME, openId), result.getString("qbopenkey"));
        assertEquals("QQ玩家", result.getString("nickName"));
        assertEquals(1, bed.serviceClient.logins.size());

        GameUserInfo stored = GameAccountManager.getInstance().getGameAuthInfo(GAME);
        assertEquals(openId, stored.qbOpenId);
        assertEquals("20001", stored.tencentUin);
        // The test relies on addAccount with the same details returning the qbId already given to
        // that account.
        String qbId = accounts.addAccount("qq", "20001", "QQ玩家", "");
        assertEquals(qbId, stored.qbId);
        assertEquals(qbId, GameAccountManager.getInstance().getCachedQBId("20001"));
        assertTrue(GameTestBed.waitFor(() -> fired.size() == 1));
        assertEquals(qbId + "/" + openId + "/QQ玩家", fired.get(0));

        // the loading dialog was shown and is gone
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GameLoadingDialog);
        assertFalse(dialog.isShowing());

        // statistics carry the openid from the login on
        assertTrue(GameTestBed.waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GamePlayerStatistics.TAG)) {
                if (item.msg.contains("eventType=3 eventResult=0") && item.msg.endsWith("openid=" + openId)) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void login_cancelledByTheHost_failsWithCancel() throws Exception {
        bed.serviceClient.setLoginCancel(true);

        JSONObject result = bed.login();

        assertEquals(GameResultCode.RET_FAILED, result.getInt("result"));
        assertEquals("cancel", result.getString("msg"));
        assertNull(GameAccountManager.getInstance().getGameAuthInfo(GAME));
    }

    @Test
    public void qbId401_refreshesTheTokenOnceAndRetries() throws Exception {
        // refused twice: one refresh, then the second refusal fails the login
        accounts.refuseQbId(2);
        JSONObject failed = bed.login();
        assertEquals(GameResultCode.RET_FAILED, failed.getInt("result"));
        assertEquals("wup resp not succ:401", failed.getString("msg"));
        // Exactly one refresh for two refusals: 401, refresh, 401 again fails.
        assertEquals(1, bed.serviceClient.tokenRefreshes.size());
        assertNull(GameAccountManager.getInstance().getGameAuthInfo(GAME));

        // refused once: the refreshed token is accepted
        accounts.refuseQbId(1);
        JSONObject result = bed.login();
        assertEquals(result.toString(), GameResultCode.RET_SUCCESS, result.getInt("result"));
        // Counters are cumulative over the test: one refresh from the failed login plus one here
        // gives 2.
        assertEquals(2, bed.serviceClient.tokenRefreshes.size());
        assertNotNull(GameAccountManager.getInstance().getGameAuthInfo(GAME));
    }

    @Test
    public void gameCenter11_refreshesOnceThenLogsInAgain() throws Exception {
        // 11 on every try: refresh, 11, a new host login, refresh, 11 -> failure
        accounts.refuseGameLogin(4);
        JSONObject failed = bed.login();
        assertEquals(GameResultCode.RET_FAILED, failed.getInt("result"));
        assertTrue(failed.getString("msg"), failed.getString("msg").contains("Need Relogin"));
        assertEquals(2, bed.serviceClient.logins.size());
        assertEquals(2, bed.serviceClient.tokenRefreshes.size());

        // 11 twice: refresh, 11, a new host login that succeeds
        accounts.refuseGameLogin(2);
        JSONObject result = bed.login();
        assertEquals(result.toString(), GameResultCode.RET_SUCCESS, result.getInt("result"));
        // Cumulative: the first login made 2 host logins and 2 refreshes, this one adds 2 logins
        // and 1 refresh, giving 4 and 3.
        assertEquals(4, bed.serviceClient.logins.size());
        assertEquals(3, bed.serviceClient.tokenRefreshes.size());
        assertEquals(result.getString("qbopenid"), GameAccountManager.getInstance().getGameAuthInfo(GAME).qbOpenId);
    }

    @Test
    public void logoutAndGetUserInfo() throws Exception {
        // Before any login, getUserInfo answers failure.
        assertEquals(GameResultCode.RET_FAILED, getUserInfo().getInt("result"));

        JSONObject login = bed.login();
        JSONObject user = getUserInfo();
        assertEquals(GameResultCode.RET_SUCCESS, user.getInt("result"));
        assertEquals(login.getString("qbopenid"), user.getString("qbopenid"));
        assertEquals(login.getString("qbopenkey"), user.getString("qbopenkey"));
        assertEquals("QQ玩家", user.getString("nickName"));

        List<JSONObject> results = new CopyOnWriteArrayList<JSONObject>();
        proxy().x5GamePlayer_logout(new JSONObject(), results::add);
        assertEquals(GameResultCode.RET_SUCCESS, await(results).getInt("result"));
        // Logout clears the stored auth info for the game, so getUserInfo fails again.
        assertNull(GameAccountManager.getInstance().getGameAuthInfo(GAME));
        assertEquals(GameResultCode.RET_FAILED, getUserInfo().getInt("result"));
    }
}
