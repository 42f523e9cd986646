/*
 * Copies the game-center login response's openid, key, expiry, refresh token and signature into
 * plain fields.
 */
package com.tencent.mtt.game.internal.gameservice.account.data;

import com.tencent.mtt.game.base.data.GameLoginResponse;

/**
 * The game-center login's answer: the game's openid and key for the player.
 */
public class LoginGameCenterResultData {
    public String sQBOpenid;
    public String sQBOpenKey;
    public int iExpireIn;
    public String sRefreshToken;
    public String sRspSig;

    public LoginGameCenterResultData(GameLoginResponse response) {
        // With a null response every String field stays null and iExpireIn stays 0.
        if (response != null) {
            sQBOpenid = response.sQBOpenid;
            sQBOpenKey = response.sQBOpenKey;
            iExpireIn = response.iExpireIn;
            sRefreshToken = response.sRefreshToken;
            sRspSig = response.sRspSig;
        }
    }
}
