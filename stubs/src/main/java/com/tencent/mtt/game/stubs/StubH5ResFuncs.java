/*
 * Stand-in for the game server's H5 resource package service (func "requestH5GameRes"):
 * per app id and resource name it keeps the newest package's version, zip URL, MD5 and valid
 * flag, put in by tests and the example through putRes. The zips themselves are files in the
 * stand-in server's files folder (StubGameServer.fileUrl).
 */
package com.tencent.mtt.game.stubs;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class StubH5ResFuncs {

    private static class ResInfo {
        int version;
        String zipUrl;
        String md5;
        int validFlag;
    }

    private final Map<String, ResInfo> mRes = new HashMap<>();

    public StubH5ResFuncs(StubGameServer server) {
    }

    /**
     * validFlag != 0 tells the client to drop its local resources before applying this version.
     */
    public synchronized void putRes(String appId, String resName, int version, String zipUrl,
            String md5, int validFlag) {
        ResInfo info = new ResInfo();
        info.version = version;
        info.zipUrl = zipUrl;
        info.md5 = md5;
        info.validFlag = validFlag;
        mRes.put(appId + "/" + resName, info);
    }

    public synchronized JSONObject requestH5GameRes(JSONObject req, boolean sandbox)
            throws StubGameServer.Fail {
        ResInfo info = mRes.get(req.optString("appId") + "/" + req.optString("resName"));
        if (info == null) {
            throw new StubGameServer.Fail(1, "no such resource package");
        }
        Map<String, Object> rsp = new HashMap<>();
        rsp.put("newResVer", info.version);
        rsp.put("newResZipUrl", info.zipUrl);
        rsp.put("newResZipMd5", info.md5);
        rsp.put("validFlag", info.validFlag);
        return new JSONObject(rsp);
    }
}
