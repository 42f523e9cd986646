/*
 * Stand-in for the game server's floating-menu services: the topic-circle (forum) URL per game
 * (func "requestGameForum") and the menu operations per game and user (func
 * "requestOptnMenuInfo": gift item, operation bubble). Tests and the example put the data in
 * through setForumUrl and addMenuOperation.
 */
package com.tencent.mtt.game.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubMenuFuncs {

    /** eMenuType values the menu knows: 1 gift, 2 operation bubble, 3 more games */
    public static final int MENU_TYPE_GIFT = 1;
    public static final int MENU_TYPE_OPERATION = 2;
    public static final int MENU_TYPE_MORE_GAME = 3;

    private final Map<String, String> mForumUrls = new HashMap<>();
    private final Map<String, List<JSONObject>> mMenuOperations = new HashMap<>();

    public StubMenuFuncs(StubGameServer server) {
    }

    public synchronized void setForumUrl(String gameId, String forumUrl) {
        mForumUrls.put(gameId, forumUrl);
    }

    /**
     * @param expireTime seconds since the epoch, -1 for never
     */
    public synchronized void addMenuOperation(String gameId, String qbId, int menuType, int actionType,
            String param, String showText, long expireTime) {
        JSONObject info = new JSONObject();
        try {
            info.put("eMenuType", menuType);
            info.put("eActionType", actionType);
            info.put("sParam", param);
            info.put("sShowText", showText);
            info.put("lExpireTime", expireTime);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        String key = gameId + "/" + qbId;
        if (!mMenuOperations.containsKey(key)) {
            mMenuOperations.put(key, new ArrayList<JSONObject>());
        }
        mMenuOperations.get(key).add(info);
    }

    public synchronized JSONObject requestGameForum(JSONObject req, boolean sandbox)
            throws StubGameServer.Fail {
        String url = mForumUrls.get(req.optString("gameId"));
        if (url == null) {
            throw new StubGameServer.Fail(1, "no forum for game " + req.optString("gameId"));
        }
        Map<String, Object> rsp = new HashMap<>();
        rsp.put("forumUrl", url);
        return new JSONObject(rsp);
    }

    public synchronized JSONObject requestOptnMenuInfo(JSONObject req, boolean sandbox)
            throws StubGameServer.Fail {
        List<JSONObject> list = mMenuOperations.get(req.optString("sAppid") + "/" + req.optString("sQBID"));
        JSONArray menus = new JSONArray();
        if (list != null) {
            for (JSONObject info : list) {
                menus.put(info);
            }
        }
        Map<String, Object> rsp = new HashMap<>();
        rsp.put("vMenuList", menus);
        return new JSONObject(rsp);
    }
}
