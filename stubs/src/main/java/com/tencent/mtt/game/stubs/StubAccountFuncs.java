/*
 * Stand-in for the game server's account service: the qbId of a host account (func "getQbId",
 * by uin and host token), the game-center login that gives a player's openid and key for a game
 * ("loginGameCenter"), and a player's friends in a game ("getGameFriends": the other players
 * logged in to that game). Host accounts and their tokens come from the host stand-in
 * (StubServiceClient) through addAccount / issueToken; a token the host did not issue for the
 * uin is refused (getQbId 401, loginGameCenter 11). refuseQbId / refuseGameLogin make the next
 * calls refuse even a good token.
 */
package com.tencent.mtt.game.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StubAccountFuncs {

    private static class Account {
        String loginType;
        String uin;
        String nickName;
        String avatarUrl;
        String qbId;
    }

    private static class Player {
        Account account;
        String qbOpenId;
        String qbOpenKey;
        String refreshToken;
    }

    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    /** game id -> qbOpenId -> player */
    private final Map<String, Map<String, Player>> mPlayers = new HashMap<>();
    private int mNextQbId = 10001;
    private int mQbIdRefusals;
    private int mGameLoginRefusals;

    public StubAccountFuncs(StubGameServer server) {
    }

    /** A host account; answers its qbId (kept when the uin is known already). */
    public synchronized String addAccount(String loginType, String uin, String nickName, String avatarUrl) {
        Account account = mAccounts.get(uin);
        if (account == null) {
            account = new Account();
            account.uin = uin;
            account.qbId = String.valueOf(mNextQbId++);
            mAccounts.put(uin, account);
        }
        account.loginType = loginType;
        account.nickName = nickName;
        account.avatarUrl = avatarUrl;
        return account.qbId;
    }

    /** A new host token for the uin (the tokens issued before stay good). */
    public synchronized String issueToken(String uin) {
        String token = "tk" + UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, uin);
        return token;
    }

    /** The next n getQbId calls answer 401. */
    public synchronized void refuseQbId(int n) {
        mQbIdRefusals = n;
    }

    /** The next n loginGameCenter calls answer 11. */
    public synchronized void refuseGameLogin(int n) {
        mGameLoginRefusals = n;
    }

    /** The key the game center gave the player at its last login, or null. */
    public synchronized String getQbOpenKey(String gameId, String qbOpenId) {
        Player player = players(gameId).get(qbOpenId);
        return player == null ? null : player.qbOpenKey;
    }

    public synchronized JSONObject getQbId(JSONObject req, boolean sandbox) throws StubGameServer.Fail {
        if (mQbIdRefusals > 0) {
            mQbIdRefusals--;
            throw new StubGameServer.Fail(401, "token refused");
        }
        Account account = checkToken(req, 401);
        Map<String, Object> rsp = new HashMap<>();
        rsp.put("qbId", account.qbId);
        return new JSONObject(rsp);
    }

    public synchronized JSONObject loginGameCenter(JSONObject req, boolean sandbox) throws StubGameServer.Fail {
        if (mGameLoginRefusals > 0) {
            mGameLoginRefusals--;
            throw new StubGameServer.Fail(11, "token check failed");
        }
        Account account = checkToken(req, 11);
        if (!account.qbId.equals(req.optString("qbid"))) {
            throw new StubGameServer.Fail(12, "qbid does not match the account");
        }
        String gameId = req.optString("gameId");
        if (gameId.isEmpty()) {
            throw new StubGameServer.Fail(13, "no game id");
        }
        Player player = login(gameId, account);
        Map<String, Object> rsp = new HashMap<>();
        rsp.put("sQBOpenid", player.qbOpenId);
        rsp.put("sQBOpenKey", player.qbOpenKey);
        rsp.put("iExpireIn", 7200);
        rsp.put("sRefreshToken", player.refreshToken);
        rsp.put("sRspSig", sha1(gameId + player.qbOpenId + player.qbOpenKey));
        return new JSONObject(rsp);
    }

    public synchronized JSONObject getGameFriends(JSONObject req, boolean sandbox) throws StubGameServer.Fail {
        Map<String, Player> players = players(req.optString("gameId"));
        Player me = players.get(req.optString("qbOpenId"));
        if (me == null || !me.qbOpenKey.equals(req.optString("qbOpenKey"))) {
            throw new StubGameServer.Fail(11, "not logged in to the game");
        }
        JSONArray friends = new JSONArray();
        for (Player player : players.values()) {
            if (player != me) {
                Map<String, Object> friend = new HashMap<>();
                friend.put("qbOpenId", player.qbOpenId);
                friend.put("nickName", player.account.nickName);
                friend.put("avatarUrl", player.account.avatarUrl);
                friends.put(new JSONObject(friend));
            }
        }
        Map<String, Object> rsp = new HashMap<>();
        rsp.put("friends", friends);
        return new JSONObject(rsp);
    }

    private Account checkToken(JSONObject req, int failRet) throws StubGameServer.Fail {
        String uin = req.optString("uin");
        JSONObject token = req.optJSONObject("token");
        Account account = mAccounts.get(uin);
        if (account == null || token == null || !uin.equals(mTokens.get(token.optString("token")))) {
            throw new StubGameServer.Fail(failRet, "invalid token for uin " + uin);
        }
        return account;
    }

    private Map<String, Player> players(String gameId) {
        Map<String, Player> players = mPlayers.get(gameId);
        if (players == null) {
            players = new LinkedHashMap<>();
            mPlayers.put(gameId, players);
        }
        return players;
    }

    private Player login(String gameId, Account account) {
        String qbOpenId = sha1(gameId + ":" + account.qbId).substring(0, 32);
        Player player = players(gameId).get(qbOpenId);
        if (player == null) {
            player = new Player();
            player.account = account;
            player.qbOpenId = qbOpenId;
            players(gameId).put(qbOpenId, player);
        }
        player.qbOpenKey = UUID.randomUUID().toString().replace("-", "");
        player.refreshToken = UUID.randomUUID().toString().replace("-", "");
        return player;
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString().toUpperCase();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
