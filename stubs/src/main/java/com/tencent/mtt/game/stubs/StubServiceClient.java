/*
 * Stand-in for the host app's IGamePlayerDefaultServiceClient (its sign-in and billing):
 * doLogin answers the account set for the asked login type ("qq" / "wx"), registered with the
 * stand-in server's StubAccountFuncs, with a token issued there (so the server accepts it);
 * setLoginCancel makes it answer cancel. getToken / refreshToken issue new tokens. Billing
 * (doPayMidasOrder, doPayWxPayOrder) answers unpaid. The calls tests look at are recorded in the
 * public lists; share and send-to-desktop are recorded and answered result 0.
 */
package com.tencent.mtt.game.stubs;

import android.graphics.Bitmap;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServiceClient implements IGamePlayerDefaultServiceClient {

    private final StubGameServer mServer;
    private final Map<String, String[]> mAccounts = new HashMap<>();
    private boolean mLoginCancel;

    /** Login types asked of doLogin. */
    public final List<String> logins = new CopyOnWriteArrayList<String>();
    /** Uins whose token was refreshed. */
    public final List<String> tokenRefreshes = new CopyOnWriteArrayList<String>();
    /** Each billing call: {"kind":"midas"|"wx", and its arguments}. */
    public final List<JSONObject> payOrders = new CopyOnWriteArrayList<JSONObject>();
    /** Each shouldOverrideSmsBehavior call: {"phoneNumber","message"}. */
    public final List<JSONObject> smsMessages = new CopyOnWriteArrayList<JSONObject>();
    /** Each doShare call: the share JSON and the icon. */
    public final List<Shared> shares = new CopyOnWriteArrayList<Shared>();
    /** Each doSendToDesktop call: the game name, the params JSON and the icon. */
    public final List<Shared> desktopSends = new CopyOnWriteArrayList<Shared>();

    public static class Shared {
        public String gameName;
        public String json;
        public Bitmap icon;
    }

    public boolean midasSupport = true;

    public StubServiceClient(StubGameServer server) {
        mServer = server;
        setAccount("qq", "20001", "QQ玩家", "");
        setAccount("wx", "30001", "微信玩家", "");
    }

    /** The account doLogin answers for this login type. */
    private synchronized void setAccount(String loginType, String uin, String nickName, String avatarUrl) {
        mAccounts.put(loginType, new String[] {uin, nickName, avatarUrl});
        accounts().addAccount(loginType, uin, nickName, avatarUrl);
    }

    public synchronized void setLoginCancel(boolean cancel) {
        mLoginCancel = cancel;
    }

    private StubAccountFuncs accounts() {
        return mServer.funcs(StubAccountFuncs.class);
    }

    private static JSONObject json(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new JSONObject(map);
    }

    @Override
    public void doLogin(String loginType, ValueCallback<JSONObject> callback) {
        logins.add(loginType);
        String[] account;
        boolean cancel;
        synchronized (this) {
            account = mAccounts.get(loginType);
            cancel = mLoginCancel;
        }
        if (cancel) {
            callback.onReceiveValue(json("result", -1, "msg", "cancel"));
            return;
        }
        if (account == null) {
            callback.onReceiveValue(json("result", -2, "msg", "no such login type " + loginType));
            return;
        }
        callback.onReceiveValue(json("result", 0, "accountType", "wx".equals(loginType) ? 1 : 0,
                "uin", account[0], "token", accounts().issueToken(account[0]),
                "nickName", account[1], "avatar", account[2]));
    }

    @Override
    public void refreshToken(String loginType, String uin, ValueCallback<JSONObject> callback) {
        tokenRefreshes.add(uin);
        callback.onReceiveValue(json("result", 0, "token", accounts().issueToken(uin)));
    }

    @Override
    public void getToken(String loginType, String uin, ValueCallback<JSONObject> callback) {
        callback.onReceiveValue(json("result", 0, "token", accounts().issueToken(uin)));
    }

    @Override
    public String getHostAppId(String loginType) {
        if ("qq".equals(loginType)) {
            return "stub_qq_appid";
        }
        if ("wx".equals(loginType)) {
            return "stub_wx_appid";
        }
        return null;
    }

    @Override
    public boolean getHostMidasSupport() {
        return midasSupport;
    }

    @Override
    public String getHostMidasOfferId() {
        return "1450000001";
    }

    @Override
    public void doPayMidasOrder(String loginType, String uin, String offerId, String params, boolean sandbox,
            ValueCallback<JSONObject> callback) {
        payOrders.add(json("kind", "midas", "loginType", loginType, "uin", uin, "offerId", offerId,
                "params", params, "sandbox", sandbox));
        callback.onReceiveValue(json("result", -2, "msg", "unpaid"));
    }

    @Override
    public void doPayWxPayOrder(String orderInfo, String sessionId, boolean sandbox,
            ValueCallback<JSONObject> callback) {
        payOrders.add(json("kind", "wx", "orderInfo", orderInfo, "sessionId", sessionId, "sandbox", sandbox));
        callback.onReceiveValue(json("result", -2, "msg", "unpaid"));
    }

    @Override
    public boolean shouldOverrideSmsBehavior(String phoneNumber, String message) {
        smsMessages.add(json("phoneNumber", phoneNumber, "message", message));
        return true;
    }

    @Override
    public void doShare(String shareJson, Bitmap icon, ValueCallback<JSONObject> callback) {
        Shared shared = new Shared();
        shared.json = shareJson;
        shared.icon = icon;
        shares.add(shared);
        callback.onReceiveValue(json("result", 0, "msg", "shared"));
    }

    @Override
    public void doSendToDesktop(String gameName, String paramsJson, Bitmap icon, ValueCallback<JSONObject> callback) {
        Shared shared = new Shared();
        shared.gameName = gameName;
        shared.json = paramsJson;
        shared.icon = icon;
        desktopSends.add(shared);
        callback.onReceiveValue(json("result", 0, "msg", "sent"));
    }
}
