/*
 * Sends calls to the game server on a background worker and reports each outcome through an
 * IGameRequestCallback. Each public method passes a function name, a sandbox flag, its request,
 * the expected response class and the callback to send, which posts the work to
 * GameNetAsyncWorkThread. There the request's public fields become JSON through toJson, and the
 * body is POSTed through GameHttpsRequestProxy. When ret is 0, the "rsp" object is rebuilt into
 * the response class by toJava. Every path of the posted task ends in one callback call: service
 * not available, request failed, response failed or result received.
 */
package com.tencent.mtt.game.base.utils;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.mtt.game.base.data.GameEngineInfoRequest;
import com.tencent.mtt.game.base.data.GameEngineInfoResponse;
import com.tencent.mtt.game.base.data.GameForumRequest;
import com.tencent.mtt.game.base.data.GameForumResponse;
import com.tencent.mtt.game.base.data.GameFriendsRequest;
import com.tencent.mtt.game.base.data.GameFriendsResponse;
import com.tencent.mtt.game.base.data.GameInfoRequest;
import com.tencent.mtt.game.base.data.GameInfoResponse;
import com.tencent.mtt.game.base.data.GameLoginRequest;
import com.tencent.mtt.game.base.data.GameLoginResponse;
import com.tencent.mtt.game.base.data.GameSplashTipsRequest;
import com.tencent.mtt.game.base.data.GameSplashTipsResponse;
import com.tencent.mtt.game.base.data.GetQbIdRequest;
import com.tencent.mtt.game.base.data.GetQbIdResponse;
import com.tencent.mtt.game.base.data.H5GameResRequest;
import com.tencent.mtt.game.base.data.H5GameResResponse;
import com.tencent.mtt.game.base.data.OptnMenuReq;
import com.tencent.mtt.game.base.data.OptnMenuRsp;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.thread.GameNetAsyncWorkThread;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 游戏服务器通道：POST {"func":..,"sandbox":..,"req":{..}} 到游戏服务器地址，
 * 回包 {"ret":0,"msg":"","rsp":{..}} 填入回包类的public字段
 */
public class GameWupRequestProxy {
    private static final String TAG = "GameWupRequestProxy";

    /**
     * Generic core shared by all request methods; Req and Rsp tie the callback's types to the
     * request and the response class, so rspClass must match the callback's Rsp.
     */
    private static <Req, Rsp> void send(final String func, final boolean sandbox, final Req req,
                                       final Class<Rsp> rspClass, final IGameRequestCallback<Req, Rsp> callback) {
        // The caller returns at once; the URL check, network I/O, parsing and the callback all run
        // inside this Runnable, on whatever thread executes it, not on the caller's.
        GameNetAsyncWorkThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                String url = GameEnvUtils.getGameServerUrl();
                // No body is built when no server URL is set or the network is down; the caller
                // learns of it only through onServiceNotAvailable.
                if (TextUtils.isEmpty(url) || !GameApnUtils.isNetworkAvailable()) {
                    callback.onServiceNotAvailable(req);
                    return;
                }
                // Declared outside the try so the ret code can be read again once parsing has
                // succeeded.
                JSONObject reply;
                // Stays null unless ret is 0, and can still be null on success when the reply
                // carries no usable rsp.
                Rsp rsp = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("func", func);
                    body.put("sandbox", sandbox);
                    // A null request is sent as JSON null; otherwise only its non-null public
                    // fields are sent.
                    body.put("req", toJson(req));
                    // The reply text must parse as a JSON object; otherwise the JSONException
                    // reaches the generic catch and is reported with code -1.
                    reply = new JSONObject(GameHttpsRequestProxy.httpPost(url, body.toString().getBytes("UTF-8"),
                            null, false));
                    // A missing or non-numeric ret defaults to -1, so such replies count as
                    // failures and their body is not converted.
                    if (reply.optInt("ret", -1) == 0) {
                        // Conversion runs inside the try, so a shape mismatch, such as an array
                        // where an object is expected, ends in onRequestFailed rather than
                        // escaping the task.
                        rsp = rspClass.cast(toJava(reply.opt("rsp"), rspClass));
                    }
                } catch (GameHttpsRequestProxy.HttpStatusException e) {
                    // The HTTP layer's code field becomes the failure code, which keeps it apart
                    // from the -1 used for every other exception.
                    callback.onRequestFailed(req, e.code, e.getMessage());
                    return;
                } catch (Exception e) {
                    // Encoding, JSON, reflection and I/O errors are handled alike: each is logged
                    // and reported with code -1 and the exception text.
                    Log.w(TAG, func + " failed", e);
                    callback.onRequestFailed(req, -1, e.toString());
                    return;
                }
                // Example: {"ret":3,"msg":"busy"} goes to onResponseFailed(req, 3, "busy"); a
                // missing msg arrives as an empty string.
                int ret = reply.optInt("ret", -1);
                if (ret != 0) {
                    callback.onResponseFailed(req, ret, reply.optString("msg"));
                } else {
                    // Reached only with ret 0; rsp is null when the reply lacked rsp or held JSON
                    // null there.
                    callback.onReceivedResult(req, rsp);
                }
            }
        });
    }

    /**
     * 对象的public字段转为JSON（null字段不写）
     */
    private static Object toJson(Object value) throws Exception {
        // Null maps to JSONObject.NULL, so null list items keep their place in arrays, while null
        // object fields are skipped further down.
        if (value == null) {
            return JSONObject.NULL;
        }
        // Scalars go in unchanged; other types, a Map included, fall through to field reflection.
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        // Lists are converted item by item, recursively, keeping their order.
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        JSONObject json = new JSONObject();
        // getFields covers public fields, inherited ones included; private and package fields are
        // never sent.
        for (Field f : value.getClass().getFields()) {
            // Static fields such as constants are not part of the payload.
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            // Reflection errors propagate to send, which reports them through onRequestFailed with
            // -1.
            Object v = f.get(value);
            if (v != null) {
                json.put(f.getName(), toJson(v));
            }
        }
        return json;
    }

    /**
     * JSON值按声明的类型转为Java对象，列表的元素类型取自字段的泛型
     */
    private static Object toJava(Object value, Type type) throws Exception {
        // Missing and JSON-null values both become Java null, whatever the target type.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // A parameterised type is read as a list whose element type is the first type argument.
        // The value must then be a JSONArray, and the result is always an ArrayList. Nested types
        // such as List<List<X>> recurse.
        if (type instanceof ParameterizedType) {
            Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.opt(i), itemType));
            }
            return list;
        }
        // Any other Type is taken as a plain class; a wildcard or type variable here would fail
        // this cast.
        Class<?> cls = (Class<?>) type;
        if (cls == String.class) {
            // Any JSON value is accepted as text: 5 becomes "5", and a nested object becomes its
            // JSON text.
            return value.toString();
        } else if (cls == int.class || cls == Integer.class) {
            // Numbers are truncated by intValue, so 3.7 becomes 3. Strings are parsed: "12" gives
            // 12, and "abc" throws NumberFormatException up to send.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
        } else if (cls == long.class || cls == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
        } else if (cls == boolean.class || cls == Boolean.class) {
            // Only the text "true", in any case, parses as true, so a numeric 1 becomes false.
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        }
        // Every other class needs a JSONObject value and a public no-argument constructor for
        // newInstance.
        JSONObject json = (JSONObject) value;
        Object obj = cls.newInstance();
        for (Field f : cls.getFields()) {
            // Keys absent from the JSON leave whatever value the constructor set.
            if (Modifier.isStatic(f.getModifiers()) || !json.has(f.getName())) {
                continue;
            }
            Object v = toJava(json.opt(f.getName()), f.getGenericType());
            // A JSON null for a primitive field is skipped, because setting null on a primitive
            // throws. An object field is set to null, which overwrites its default.
            if (v != null || !f.getType().isPrimitive()) {
                f.set(obj, v);
            }
        }
        return obj;
    }

    /**
     * Each request method sends its own name as func. This one, requestGameForum, loginGameCenter
     * and getGameInfo pass the caller's sandbox flag; the other five always send false.
     */
    public static void requestOptnMenuInfo(OptnMenuReq req, boolean sandbox,
                                           IGameRequestCallback<OptnMenuReq, OptnMenuRsp> callback) {
        send("requestOptnMenuInfo", sandbox, req, OptnMenuRsp.class, callback);
    }

    public static void requestGameForum(GameForumRequest req, boolean sandbox,
                                        IGameRequestCallback<GameForumRequest, GameForumResponse> callback) {
        send("requestGameForum", sandbox, req, GameForumResponse.class, callback);
    }

    public static void getQbId(GetQbIdRequest req, IGameRequestCallback<GetQbIdRequest, GetQbIdResponse> callback) {
        send("getQbId", false, req, GetQbIdResponse.class, callback);
    }

    public static void loginGameCenter(GameLoginRequest req, boolean sandbox,
                                       IGameRequestCallback<GameLoginRequest, GameLoginResponse> callback) {
        send("loginGameCenter", sandbox, req, GameLoginResponse.class, callback);
    }

    public static void requestH5GameRes(H5GameResRequest req,
                                        IGameRequestCallback<H5GameResRequest, H5GameResResponse> callback) {
        send("requestH5GameRes", false, req, H5GameResResponse.class, callback);
    }

    public static void getGameInfo(GameInfoRequest req, boolean sandbox,
            IGameRequestCallback<GameInfoRequest, GameInfoResponse> callback) {
        send("getGameInfo", sandbox, req, GameInfoResponse.class, callback);
    }

    public static void getGameEngineInfo(GameEngineInfoRequest req,
            IGameRequestCallback<GameEngineInfoRequest, GameEngineInfoResponse> callback) {
        send("getGameEngineInfo", false, req, GameEngineInfoResponse.class, callback);
    }

    public static void getSplashTips(GameSplashTipsRequest req,
            IGameRequestCallback<GameSplashTipsRequest, GameSplashTipsResponse> callback) {
        send("getSplashTips", false, req, GameSplashTipsResponse.class, callback);
    }

    public static void getGameFriends(GameFriendsRequest req,
            IGameRequestCallback<GameFriendsRequest, GameFriendsResponse> callback) {
        send("getGameFriends", false, req, GameFriendsResponse.class, callback);
    }
}
