package com.tencent.mtt.game.export.utils.info;

import android.text.TextUtils;

/**
 * A player's account. type: 0 QQ, 1 WX (the host login's "accountType"/"loginType").
 */
public class GameUserInfo {
    public int type;
    /** 1: the game's authorization is valid. */
    public int valid;
    public String qbId;
    public String qbOpenId;
    public String nickName;
    public String avatarUrl;
    public String tencentUin;
    public String tencentToken;

    public GameUserInfo() {
    }

    /**
     * The type of the host token sent with the account: 0 a QQ token, 1 a WX token.
     */
    public int getMainTokenType() {
        // Any type other than 1 counts as QQ: type 2 gives token type 0 and "qq".
        return isWXAccount() ? 1 : 0;
    }

    public String getLoginTypeString() {
        return isWXAccount() ? "wx" : "qq";
    }

    public boolean isWXAccount() {
        return type == 1;
    }

    /**
     * Logged in to the game center: the host account and the openid it gave are known.
     */
    public boolean isLogined() {
        // valid is not checked here. Both strings must be non-empty.
        return !TextUtils.isEmpty(tencentUin) && !TextUtils.isEmpty(qbOpenId);
    }
}
