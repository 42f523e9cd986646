/*
 * Fetches a forum URL for the current game and opens it in the running game's client.
 * getCircleConfig() packs the static source, game id and channel into JSON. The two-argument
 * overload adds a guid, QUA and timestamp header and sends the request through
 * GameWupRequestProxy. Every outcome becomes a CircleTopicResult, which is turned back into JSON
 * and passed to getCircleConfigCallback on the singleton, where the URL gets its query string and
 * is opened. setGamePlayer must be called before a result arrives, because the callback uses
 * gamePlayer.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.data.GameForumRequest;
import com.tencent.mtt.game.base.data.GameForumResponse;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;
import com.tencent.mtt.game.export.utils.GameUtils;
import com.tencent.mtt.game.internal.gameplayer.GamePlayer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GameTopicCircle
{
    /**
     * The single shared instance, created on the first getInstance call and never replaced
     * afterwards.
     */
    private static GameTopicCircle instance = null;
    private static String tag = "GameTopicCircle";
    private GamePlayer gamePlayer;
    private static String source = "GamePlayer";
    private static String channel = "011";
    private static String channelCode = "20";
    /**
     * Static, so a setGameId call changes the id used by every later request and URL. It stays
     * null until it is set.
     */
    private static String gameId = null;

    public static GameTopicCircle getInstance()
    {
        if (instance == null)
        {
            instance = new GameTopicCircle();
        }
        return instance;
    }

    private GameTopicCircle()
    {

    }

    public void setGamePlayer(GamePlayer gamePlayer)
    {
        this.gamePlayer = gamePlayer;
    }

    public void setGameId(String id)
    {
        GameTopicCircle.gameId = id;
    }


    public void getCircleConfig()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("source", source);
            // With a null gameId, org.json's put drops the key, so the overload's
            // getString("gameId") throws and no request is sent.
            jsonObject.put("gameId", gameId);
            jsonObject.put("channel", channel);
        } catch (JSONException e)
        {

        }

        ValueCallback<CircleTopicResult> callback = new ValueCallback<CircleTopicResult>()
        {
            @Override
            public void onReceiveValue(CircleTopicResult value)
            {
                handleResult(value);
            }

            public void handleResult(CircleTopicResult result)
            {
                try
                {
                    // The result goes out as JSON text and is parsed again. A failure result has a
                    // null url, so composeJSON leaves the key out, getString("url") throws, and
                    // the toast is shown.
                    getInstance().getCircleConfigCallback(result.composeJSON().toString());
                } catch (Exception e)
                {

                }
            }
        };
        getCircleConfig(jsonObject.toString(), callback);
    }

    public void getCircleConfigCallback(String result)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(result);
            int resultCode = jsonObject.getInt("result");
            String url = jsonObject.getString("url");
            int i = url.indexOf("#");
            if (url.length() == 0 || i == -1)
                gamePlayer.getGamePlayerClient().doOpenUrl("", gamePlayer.getRunningGame());
            else
            {
                // Only a zero result code adds the gameId parameter; any other code sends just
                // from and ch.
                if (resultCode == 0)
                {
                    url = url.substring(0, i)
                            + "?from=" + channel + "&ch=" + channelCode + "&gameId=" + gameId
                            + url.substring(i, url.length());
                } else
                {
                    url = url.substring(0, i)
                            + "?from=" + channel + "&ch=" + channelCode
                            + url.substring(i, url.length());
                }
                gamePlayer.getGamePlayerClient().doOpenUrl(url, gamePlayer.getRunningGame());
            }
        } catch (JSONException e)
        {
            // Reached on any parse failure, including a missing "url" or "result" key.
            GameUtils.postToast(GameEnvUtils.getApplicationContext(), "网络异常");
        }
    }

    /**
     * The configJson parameter is the JSON built by getCircleConfig(). If it
     * lacks source, gameId or channel, the method returns without sending a request and the
     * callback is never called.
     */
    public void getCircleConfig(String configJson, ValueCallback<CircleTopicResult> callback)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(configJson);
            String guid = GameEnvUtils.getGuidString();
            String qua = GameEnvUtils.getQUAString();
            // Produces an underscore followed by 14 digits of local time, down to the second.
            SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMddHHmmss");
            Date date = new Date(System.currentTimeMillis());
            String timestamp = sdf.format(date);

            GameForumRequest.RequestHead head = new GameForumRequest.RequestHead();
            head.guid = guid;
            head.qua = qua;
            head.timestamp = timestamp;

            String source = jsonObject.getString("source");
            String gameId = jsonObject.getString("gameId");
            String channel = jsonObject.getString("channel");
            GameForumRequest request = new GameForumRequest();
            request.head = head;
            request.source = source;
            request.gameId = gameId;
            request.channel = channel;

            GameWupRequestProxy.requestGameForum(request, false, new IGameRequestCallback<GameForumRequest, GameForumResponse>()
            {

                public void onReceivedResult(GameForumRequest request, GameForumResponse response)
                {
                    // A null response and all three failure callbacks report MSG_ON_WUP_FAIL; only
                    // a non-null response gives code 0 with response.forumUrl.
                    if (response == null)
                    {
                        callback.onReceiveValue(new CircleTopicResult(MSG_ON_WUP_FAIL, "resp empty in response", null));
                    } else
                    {
                        callback.onReceiveValue(new CircleTopicResult(0, "", response.forumUrl));
                    }
                }

                @Override
                public void onRequestFailed(GameForumRequest request, int resultCode, String errMsg)
                {
                    callback.onReceiveValue(new CircleTopicResult(MSG_ON_WUP_FAIL, "wup fail: " + errMsg, null));
                }

                @Override
                public void onResponseFailed(GameForumRequest request, int resultCode, String errMsg)
                {
                    callback.onReceiveValue(new CircleTopicResult(MSG_ON_WUP_FAIL, errMsg, null));
                }

                @Override
                public void onServiceNotAvailable(GameForumRequest request)
                {
                    callback.onReceiveValue(new CircleTopicResult(MSG_ON_WUP_FAIL, "service not available", null));
                }
            });
        } catch (JSONException e)
        {
            return;
        }
    }

    /**
     * The code every failed path reports, whatever the underlying error.
     */
    public static final int MSG_ON_WUP_FAIL = -1000;
    public static final int MSG_ON_RSP_NULL = -1001;

    /**
     * An inner, non-static class, so each instance is bound to a GameTopicCircle. composeJSON
     * writes the keys "result", "msg" and "url", which the JSONObject constructor and
     * getCircleConfigCallback both read.
     */
    public class CircleTopicResult
    {
        int resultCode;
        String message;
        String url;

        public CircleTopicResult(int resultCode, String message, String url)
        {
            this.resultCode = resultCode;
            this.message = message;
            this.url = url;
        }

        public CircleTopicResult(JSONObject jsonObject)
        {
            // The opt getters fall back to 0 and "" when a key is missing.
            this.resultCode = jsonObject.optInt("result");
            this.message = jsonObject.optString("msg");
            this.url = jsonObject.optString("url");
        }


        public JSONObject composeJSON() throws JSONException
        {
            JSONObject retJO = new JSONObject();
            retJO.put("result", this.resultCode);
            retJO.put("msg", this.message);
            // A null url removes the key rather than storing it, which the callback's getString
            // then rejects.
            retJO.put("url", this.url);
            return retJO;
        }
    }
}
