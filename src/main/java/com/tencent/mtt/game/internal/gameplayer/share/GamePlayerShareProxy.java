/*
 * Forwards share and send-to-desktop requests to the host-side client reached through the game
 * player's service. Each callback is wrapped, so callers may pass null. The client is resolved
 * once in the constructor and stays null unless the service is an IGamePlayerDefaultService, so
 * both methods need a service of that kind.
 */
package com.tencent.mtt.game.internal.gameplayer.share;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.export.IGamePlayerDefaultService;
import com.tencent.mtt.game.export.IGamePlayerService;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.utils.info.GameInfo;
import com.tencent.mtt.game.internal.gameplayer.GamePlayer;

import org.json.JSONObject;

/**
 * 分享与发送到桌面：交给宿主（IGamePlayerDefaultServiceClient）完成，宿主的应答交回调用方
 */
public class GamePlayerShareProxy {
    private static final String TAG = "GamePlayerShareProxy";

    private IGamePlayerDefaultServiceClient mClient;

    public GamePlayerShareProxy(GamePlayer gamePlayer) {
        // 与登录、支付代理一样，持有创建时设置的服务
        IGamePlayerService service = gamePlayer.getGamePlayerService();
        // Any other service type leaves mClient null.
        if (service instanceof IGamePlayerDefaultService) {
            mClient = ((IGamePlayerDefaultService) service).getClientInHost();
        }
    }

    /**
     * @param paramsJson 分享内容：title, description, img_title, img_url, url, from_where, type
     * @param callback 可为空
     */
    public void share(String paramsJson, final ValueCallback<JSONObject> callback, GameInfo gameInfo) {
        Log.d(TAG, "share " + paramsJson);
        // The game's icon bitmap goes along with the share; a null gameInfo sends no icon.
        Bitmap icon = gameInfo != null ? gameInfo.gameIconBitmap : null;
        // The host gets a non-null callback even when the caller passed none.
        mClient.doShare(paramsJson, icon, new ValueCallback<JSONObject>() {
            @Override
            public void onReceiveValue(JSONObject value) {
                if (callback != null) {
                    callback.onReceiveValue(value);
                }
            }
        });
    }

    /**
     * @param paramsJson gameName, url(游戏的scheme地址), gameId
     */
    public void sendToDesktop(String gameName, String paramsJson, Bitmap icon, final ValueCallback<JSONObject> callback) {
        Log.d(TAG, "sendToDesktop " + gameName + " " + paramsJson);
        // Here the icon comes from the caller, not from a GameInfo as in share().
        mClient.doSendToDesktop(gameName, paramsJson, icon, new ValueCallback<JSONObject>() {
            @Override
            public void onReceiveValue(JSONObject value) {
                if (callback != null) {
                    callback.onReceiveValue(value);
                }
            }
        });
    }
}
