/*
 * Login and pay codes: zero is success, and negatives mark cancel, failure, and needing a new
 * login or a token refresh.
 */
package com.tencent.mtt.game.export.utils.info;

/**
 * Result codes of login and pay.
 */
public class GameResultCode {
    public static final int RET_SUCCESS = 0;
    public static final int RET_CANCEL = -1;
    public static final int RET_FAILED = -2;
    public static final int RET_NEED_RELOGIN = -3;
    public static final int RET_NEED_REFRESH_TOKEN = -4;
}
