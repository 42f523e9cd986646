package com.tencent.mtt.game.base.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.GameBaseFacilityFactory;
import com.tencent.mtt.game.base.data.GetQbIdRequest;
import com.tencent.mtt.game.base.data.GetQbIdResponse;
import com.tencent.mtt.game.base.data.HostAccountToken;
import com.tencent.mtt.game.base.interfaces.IGameDownloadListener;
import com.tencent.mtt.game.base.interfaces.IGameDownloadProxy;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.net.GameHttpsRequest;
import com.tencent.mtt.game.base.net.GameHttpsResponse;
import com.tencent.mtt.game.base.net.IGameHttpsRequestCallBack;
import com.tencent.mtt.game.stubs.StubAccountFuncs;
import com.tencent.mtt.game.stubs.StubGameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Robolectric runner supplies the Application and the shadow main looper that waitUntil
 * drives.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTransportsTest {

    /**
     * Gives each test fresh folders for the server files and the downloads, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubGameServer server;
    private StubAccountFuncs accounts;

    /** Records which of the four outcomes arrived. */
    static class Outcome<Req, Rsp> implements IGameRequestCallback<Req, Rsp> {
        /**
         * Names the last callback (notAvailable, requestFailed, responseFailed or result) and
         * stays null until one arrives, which waitUntil polls for.
         */
        volatile String what;
        volatile int code;
        volatile Rsp rsp;

        public void onServiceNotAvailable(Req req) { what = "notAvailable"; }
        public void onRequestFailed(Req req, int c, String m) { code = c; what = "requestFailed"; }
        public void onResponseFailed(Req req, int c, String m) { code = c; what = "responseFailed"; }
        public void onReceivedResult(Req req, Rsp r) { rsp = r; what = "result"; }
    }

    static class HttpsOutcome implements IGameHttpsRequestCallBack {
        volatile String what;
        volatile GameHttpsResponse response;
        volatile int code;

        public void onHttpsTaskSuccess(GameHttpsRequest r, GameHttpsResponse rsp) { response = rsp; what = "success"; }
        /**
         * A failure keeps the HTTP status held by the request, which the 403 test checks.
         */
        public void onHttpsTaskFail(GameHttpsRequest r) { code = r.getHttpRspCode(); what = "fail"; }
        public void onHttpsAlert(GameHttpsRequest r) { what = "alert"; }
    }

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // GameEnvUtils holds the context and both server URLs for the proxies; setting them here
        // resets anything an earlier test changed.
        GameEnvUtils.setApplicationContext(context);
        server = new StubGameServer(tmp.newFolder("files"));
        server.start();
        GameEnvUtils.setGameServerUrl(server.getGameServerUrl());
        GameEnvUtils.setPayServerUrl(server.getPayServerUrl());
        accounts = server.funcs(StubAccountFuncs.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The condition is checked before idling, so an outcome already set returns at once; otherwise
     * the loop fails the test after 10 s.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private GetQbIdRequest qbIdRequest(String uin, String token) {
        GetQbIdRequest req = new GetQbIdRequest();
        req.uin = uin;
        req.loginType = "qq";
        req.token = new HostAccountToken();
        req.token.token = token;
        req.token.type = 1;
        return req;
    }

    private Outcome<GetQbIdRequest, GetQbIdResponse> getQbId(GetQbIdRequest req) throws Exception {
        final Outcome<GetQbIdRequest, GetQbIdResponse> outcome = new Outcome<>();
        GameWupRequestProxy.getQbId(req, outcome);
        waitUntil(() -> outcome.what != null);
        return outcome;
    }

    @Test
    public void getQbIdRoundTripGivesTheAccountsQbId() throws Exception {
        String qbId = accounts.addAccount("qq", "10001", "nick", "");
        Outcome<GetQbIdRequest, GetQbIdResponse> outcome =
                getQbId(qbIdRequest("10001", accounts.issueToken("10001")));
        assertEquals("result", outcome.what);
        assertEquals(qbId, outcome.rsp.qbId);
    }

    @Test
    public void nonZeroRetReachesOnResponseFailed() throws Exception {
        accounts.addAccount("qq", "10002", "nick", "");
        // The account exists but this token was never issued, so the answer arrives with code 401
        // through onResponseFailed, not onRequestFailed.
        Outcome<GetQbIdRequest, GetQbIdResponse> outcome = getQbId(qbIdRequest("10002", "not-a-token"));
        assertEquals("responseFailed", outcome.what);
        assertEquals(401, outcome.code);
    }

    @Test
    public void noServerUrlReachesOnServiceNotAvailable() throws Exception {
        // With no game server URL set, the proxy ends in onServiceNotAvailable.
        GameEnvUtils.setGameServerUrl(null);
        assertEquals("notAvailable", getQbId(qbIdRequest("10003", "t")).what);
    }

    /** createOrder of a not-logged-in user on the pay stand-in, signed with signKey. */
    private HttpsOutcome createOrder(String signKey) throws Exception {
        final HttpsOutcome outcome = new HttpsOutcome();
        JSONObject user = new JSONObject().put("sQBOpenid", "nologin").put("sAppid", "g1");
        // The success test expects iPrice 20 back for this pay item.
        JSONObject data = new JSONObject().put("sPayItem", "item1*10*2").put("lReqTime", 1)
                .put("stUserInfo", user);
        GameHttpsRequest request = new GameHttpsRequest();
        request.setServerName("gamepay");
        request.setFuncName("createOrder");
        request.setSignKey(signKey);
        request.setHttpsCallBack(outcome);
        // The body repeats the server and function names beside the data, in addition to the
        // setters above.
        request.put(new JSONObject().put("obj", "gamepay").put("func", "createOrder").put("data", data));
        GameHttpsRequestProxy.send(request);
        waitUntil(() -> outcome.what != null);
        return outcome;
    }

    @Test
    public void payServerRequestReachesSuccessWithItsRsp() throws Exception {
        HttpsOutcome outcome = createOrder("nologin");
        assertEquals("success", outcome.what);
        JSONObject rsp = new JSONObject(outcome.response.getResponseData("rsp").toString());
        assertEquals(0, rsp.getInt("iResult"));
        assertEquals(20, rsp.getInt("iPrice"));
    }

    @Test
    public void payServerHttpErrorReachesFailWithItsCode() throws Exception {
        // signed with another key: the pay stand-in answers HTTP 403
        HttpsOutcome outcome = createOrder("someone-else");
        assertEquals("fail", outcome.what);
        assertEquals(403, outcome.code);
    }

    @Test
    public void downloadProxyFetchesAServedFile() throws Exception {
        // 200 KB of bytes cycling through 0..255, so any dropped or misplaced chunk changes the
        // content.
        byte[] data = new byte[200 * 1024];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Files.write(new File(server.getFilesDir(), "pkg.zip").toPath(), data);
        final String url = server.fileUrl("pkg.zip");
        final List<String> events = new CopyOnWriteArrayList<>();
        File folder = tmp.newFolder("dl");

        IGameDownloadProxy proxy = GameBaseFacilityFactory.getInstance().getDownloadProxy();
        // startDownload must accept the task, and the listener then records each event in arrival
        // order.
        assertTrue(proxy.startDownload(url, "out.zip", folder.getAbsolutePath(), new IGameDownloadListener() {
            public void onDownloadStart(String u) { events.add("start"); }
            public void onDownloadProgress(String u, int p) { events.add("progress:" + p); }
            public void onDownloadCompleted(String u, String path, String name) { events.add("done:" + new File(path, name)); }
            public void onDownloadFailed(String u) { events.add("failed"); }
        }));
        // Stops once the last event is a completion or a failure has been recorded.
        waitUntil(() -> !events.isEmpty() && (events.get(events.size() - 1).startsWith("done")
                || events.contains("failed")));

        File out = new File(folder, "out.zip");
        assertEquals("start", events.get(0));
        // Progress has to reach 100 at least once before completion.
        assertTrue(events.toString(), events.contains("progress:100"));
        assertEquals("done:" + out, events.get(events.size() - 1));
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        // After completion the proxy knows the URL and reports the saved file; the assertion right
        // after the call expects the callback to have already run.
        final File[] known = new File[1];
        proxy.checkFileDownloaded(url, new ValueCallback<File>() {
            public void onReceiveValue(File f) { known[0] = f; }
        });
        assertEquals(out, known[0]);
    }
}
