/*
 * Stand-in for the game server and the pay server: one HTTP server on 127.0.0.1 (port 0),
 * started in-process by tests and the example.
 * - POST /wup: {"func":..,"sandbox":..,"req":{..}} -> {"ret":0,"msg":"","rsp":{..}}
 * - POST /pay/<serverName>/<funcName>: the body is the req; sandbox = serverName contains
 *   "sandbox"; same reply shape. Pay areas check the X-Sign header with checkSign(key).
 * - GET /files/<name>: the file <filesDir>/<name>.
 * The funcs live in area classes (AREAS, one line each): a
 * public method <funcName>(JSONObject req, boolean sandbox) returning the rsp, or throwing
 * Fail. Every answer is computed from the area's own data, put in through its Java methods.
 */
package com.tencent.mtt.game.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubGameServer {

    /** The area classes, one a line. */
    private static final String[] AREAS = {
            "com.tencent.mtt.game.stubs.StubGameFuncs",
            "com.tencent.mtt.game.stubs.StubAccountFuncs",
            "com.tencent.mtt.game.stubs.StubPayFuncs",
            "com.tencent.mtt.game.stubs.StubH5ResFuncs",
            "com.tencent.mtt.game.stubs.StubMenuFuncs",
    };

    /** A func's failure: answers {"ret":ret,"msg":msg} with the given HTTP status (200 unless set). */
    public static class Fail extends Exception {
        public final int ret;
        public final int httpStatus;

        public Fail(int ret, String msg) {
            this(ret, msg, 200);
        }

        public Fail(int ret, String msg, int httpStatus) {
            super(msg);
            this.ret = ret;
            this.httpStatus = httpStatus;
        }
    }

    private final File mFilesDir;
    private final Map<Class<?>, Object> mAreas = new LinkedHashMap<Class<?>, Object>();
    private final ThreadLocal<byte[]> mBody = new ThreadLocal<byte[]>();
    private final ThreadLocal<String> mSign = new ThreadLocal<String>();
    private HttpServer mServer;
    private ExecutorService mExecutor;

    public StubGameServer(File filesDir) {
        mFilesDir = filesDir;
        for (String name : AREAS) {
            try {
                Class<?> cls = Class.forName(name);
                mAreas.put(cls, cls.getConstructor(StubGameServer.class).newInstance(this));
            } catch (Exception e) {
                throw new RuntimeException("cannot create area " + name, e);
            }
        }
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    reply(exchange, 500, ("{\"ret\":-1,\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}")
                            .getBytes("UTF-8"));
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String getGameServerUrl() {
        return getUrl() + "/wup";
    }

    public String getPayServerUrl() {
        return getUrl() + "/pay";
    }

    public String fileUrl(String name) {
        return getUrl() + "/files/" + name;
    }

    public File getFilesDir() {
        return mFilesDir;
    }

    public <T> T funcs(Class<T> area) {
        return area.cast(mAreas.get(area));
    }

    /**
     * For pay areas: whether the current request's X-Sign header is the lowercase hex
     * HmacSHA256 of its body with this key.
     */
    public boolean checkSign(String key) {
        String sign = mSign.get();
        byte[] body = mBody.get();
        if (sign == null || body == null || key == null) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(body)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString().equals(sign);
        } catch (Exception e) {
            return false;
        }
    }

    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            File file = new File(mFilesDir, path.substring("/files/".length()));
            if (!file.isFile()) {
                reply(exchange, 404, "not found".getBytes("UTF-8"));
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            InputStream in = new FileInputStream(file);
            OutputStream out = exchange.getResponseBody();
            try {
                copy(in, out);
            } finally {
                in.close();
                out.close();
            }
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        String func;
        boolean sandbox;
        JSONObject req;
        if (path.equals("/wup")) {
            JSONObject json = new JSONObject(new String(body, "UTF-8"));
            func = json.optString("func");
            sandbox = json.optBoolean("sandbox");
            req = json.optJSONObject("req");
            if (req == null) {
                req = new JSONObject();
            }
        } else if (path.startsWith("/pay/") && path.split("/").length == 4) {
            String[] parts = path.split("/");
            func = parts[3];
            sandbox = parts[2].contains("sandbox");
            req = new JSONObject(new String(body, "UTF-8"));
        } else {
            reply(exchange, 404, answer(-1, "no such path " + path, null));
            return;
        }
        Object area = null;
        Method method = null;
        for (Object a : mAreas.values()) {
            try {
                method = a.getClass().getMethod(func, JSONObject.class, boolean.class);
                area = a;
                break;
            } catch (NoSuchMethodException e) {
            }
        }
        if (method == null) {
            reply(exchange, 404, answer(-1, "no such func " + func, null));
            return;
        }
        mBody.set(body);
        mSign.set(exchange.getRequestHeaders().getFirst("X-Sign"));
        try {
            JSONObject rsp = (JSONObject) method.invoke(area, req, sandbox);
            reply(exchange, 200, answer(0, "", rsp));
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Fail) {
                Fail fail = (Fail) e.getCause();
                reply(exchange, fail.httpStatus, answer(fail.ret, fail.getMessage(), null));
            } else {
                throw e;
            }
        } finally {
            mBody.remove();
            mSign.remove();
        }
    }

    private static byte[] answer(int ret, String msg, JSONObject rsp) throws Exception {
        JSONObject json = new JSONObject();
        json.put("ret", ret);
        json.put("msg", msg);
        if (rsp != null) {
            json.put("rsp", rsp);
        }
        return json.toString().getBytes("UTF-8");
    }

    private static void reply(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
