/*
 * Reuses an account some game already logged in with under the same login type: it looks the
 * account up in GameAccountManager, asks the host for a fresh token for its uin, and hands back a
 * copy carrying that token.
 */
package com.tencent.mtt.game.internal.gameservice.account;

import android.webkit.ValueCallback;

import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;

import org.json.JSONObject;

public class GameLoginUtils {

    /**
     * The account already logged in with this login type, with a token fetched fresh from the
     * host; null when there is none or the host gives no token.
     */
    public static void getCachedAccountInfo(String loginType, IGamePlayerDefaultServiceClient serviceClient,
            final ValueCallback<GameUserInfo> callback) {
        final GameUserInfo cached = GameAccountManager.getInstance().getAccountByLoginType(loginType);
        if (cached == null || serviceClient == null) {
            callback.onReceiveValue(null);
            return;
        }
        serviceClient.getToken(loginType, cached.tencentUin, new ValueCallback<JSONObject>() {
            @Override
            public void onReceiveValue(JSONObject value) {
                // A missing result defaults to -2, so only an explicit 0 counts as success.
                if (value == null || value.optInt("result", -2) != 0) {
                    callback.onReceiveValue(null);
                    return;
                }
                // A new object, so the stored account is left as it was; only type, uin, qbId,
                // nick name and avatar are carried over with the new token.
                GameUserInfo account = new GameUserInfo();
                account.type = cached.type;
                account.tencentUin = cached.tencentUin;
                account.tencentToken = value.optString("token");
                account.qbId = cached.qbId;
                account.nickName = cached.nickName;
                account.avatarUrl = cached.avatarUrl;
                callback.onReceiveValue(account);
            }
        });
    }
}
