package com.tencent.mtt.game.internal.gameservice.account.data;

/**
 * What the game-center login sends: game, run URL, qbId, host uin and the game's signature data.
 */
public class LoginGameCenterRequestData {
    public String sAppid;
    public String sURL;
    public String sQBID;
    public String sID;
    public String sAppData;
    public String sSignature;
    /**
     * Not set by the constructor; starts as an empty string rather than null.
     */
    public String vPrivilege = "";

    public LoginGameCenterRequestData(String appid, String url, String qbId, String uin, String appsigData,
            String appsig) {
        sAppid = appid;
        sURL = url;
        sQBID = qbId;
        // The host uin is sent as sID.
        sID = uin;
        sAppData = appsigData;
        sSignature = appsig;
    }
}
