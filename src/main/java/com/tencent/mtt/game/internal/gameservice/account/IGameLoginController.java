/*
 * Declares the two data holders a game login passes around: what is asked for and what comes back.
 */
package com.tencent.mtt.game.internal.gameservice.account;

import com.tencent.mtt.game.export.GameStartInfo;

/**
 * The request and result of a game login.
 */
public interface IGameLoginController {

    /**
     * Nested in an interface, so implicitly public and static; callers fill its public fields
     * after the no-argument constructor.
     */
    class LoginRequestData {
        /** the game id */
        public String appid;
        /** "qq" or "wx" */
        public String loginType;
        public boolean ignoreExistAuth;
        public String game_run_url;
        public String appsigData;
        public String appsig;
        public GameStartInfo mStartInfo;

        public LoginRequestData() {
        }
    }

    class LoginResultData {
        public int result;
        public String msg;
        public String qbopenid;
        public String nickName;
        public String avatarUrl;
        public String qbOpenKey;
        public int expireIn;
        public String refreshToken;
        public String qbId;
        public String appId;
        public String rspSig;

        /**
         * For failures: only the code and message are set, the strings stay null and expireIn
         * stays 0.
         */
        public LoginResultData(int result, String msg) {
            this.result = result;
            this.msg = msg;
        }

        /**
         * Copies each argument into the field of the same name; the argument order matters, as
         * most are Strings and a swap still compiles.
         */
        public LoginResultData(int result, String msg, String qbopenid, String nickName, String avatarUrl,
                String qbOpenKey, int expireIn, String refreshToken, String qbId, String appId, String rspSig) {
            this.result = result;
            this.msg = msg;
            this.qbopenid = qbopenid;
            this.nickName = nickName;
            this.avatarUrl = avatarUrl;
            this.qbOpenKey = qbOpenKey;
            this.expireIn = expireIn;
            this.refreshToken = refreshToken;
            this.qbId = qbId;
            this.appId = appId;
            this.rspSig = rspSig;
        }
    }
}
