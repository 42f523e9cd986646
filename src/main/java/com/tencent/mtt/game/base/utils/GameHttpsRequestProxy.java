/*
 * Sends a GameHttpsRequest to the pay server on the shared network worker thread and reports the
 * outcome through the request's callback on that thread. doSend builds the URL from the stored pay
 * server address and the request's two names, signs the UTF-8 JSON body, posts it and parses the
 * reply as a JSON object. A missing server address or any failure sets a code and reason on the
 * request and then calls onHttpsTaskFail. A rejected certificate while the trust flag is off calls
 * onHttpsAlert instead.
 */
package com.tencent.mtt.game.base.utils;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.mtt.game.base.net.GameHttpsRequest;
import com.tencent.mtt.game.base.net.GameHttpsResponse;
import com.tencent.mtt.game.base.net.IGameHttpsRequestCallBack;
import com.tencent.mtt.game.base.thread.GameNetAsyncWorkThread;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 支付服务器通道：POST <支付服务器地址>/<serverName>/<funcName>，包体为请求的JSON，
 * 头X-Sign为以签名key对包体做的HmacSHA256（小写十六进制）
 */
public class GameHttpsRequestProxy {
    private static final String TAG = "GameHttpsRequestProxy";

    /**
     * Returns at once. The request runs later, after any tasks already queued on the network
     * thread.
     */
    public static void send(final GameHttpsRequest request) {
        GameNetAsyncWorkThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                doSend(request);
            }
        });
    }

    private static void doSend(GameHttpsRequest request) {
        IGameHttpsRequestCallBack callBack = request.getHttpsCallBack();
        String server = GameEnvUtils.getPayServerUrl();
        // The address is read on every call, so a change made through GameEnvUtils applies to the
        // next request. A code of -1 marks a local failure, not an HTTP status.
        if (TextUtils.isEmpty(server)) {
            request.setHttpRspCode(-1);
            request.setFailedReason("service not available");
            if (callBack != null) {
                callBack.onHttpsTaskFail(request);
            }
            return;
        }
        // Example: server S with names a and b gives S/a/b. A trailing slash on S yields a double
        // slash.
        String url = server + "/" + request.getServerName() + "/" + request.getFuncName();
        JSONObject json;
        try {
            // The same bytes are signed and sent, so the signature covers exactly what the server
            // receives.
            byte[] body = request.getData().toString().getBytes("UTF-8");
            // A null sign key makes sign throw, and that is reported through the generic catch
            // with code -1.
            String sign = sign(request.getSignKey(), body);
            // A reply that is not a JSON object makes this constructor throw, and it is reported
            // as a failure with code -1.
            json = new JSONObject(httpPost(url, body, sign, request.getTrustCertificate()));
        } catch (SSLHandshakeException e) {
            Log.w(TAG, "certificate not trusted: " + url, e);
            if (!request.getTrustCertificate()) {
                if (callBack != null) {
                    callBack.onHttpsAlert(request);
                }
            } else {
                fail(request, -1, e.toString());
            }
            return;
        } catch (HttpStatusException e) {
            fail(request, e.code, e.getMessage());
            return;
        } catch (Exception e) {
            Log.w(TAG, "request failed: " + url, e);
            fail(request, -1, e.toString());
            return;
        }
        if (callBack != null) {
            callBack.onHttpsTaskSuccess(request, new GameHttpsResponse(json));
        }
    }

    /**
     * Code and reason are set before the callback so that the callback can read them from the
     * request.
     */
    private static void fail(GameHttpsRequest request, int code, String reason) {
        request.setHttpRspCode(code);
        request.setFailedReason(reason);
        if (request.getHttpsCallBack() != null) {
            request.getHttpsCallBack().onHttpsTaskFail(request);
        }
    }

    /**
     * Returns 64 lowercase hex characters, two for each byte of the 32-byte HMAC-SHA256 result.
     */
    private static String sign(String key, byte[] body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        byte[] out = mac.doFinal(body);
        StringBuilder sb = new StringBuilder();
        for (byte b : out) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * HTTP状态不是200时抛出，带状态码
     */
    static class HttpStatusException extends IOException {
        final int code;

        HttpStatusException(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /**
     * POST包体并返回回包文本；trustAll时接受服务器的任何证书
     */
    static String httpPost(String url, byte[] body, String sign, boolean trustAll) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The trustAll setting applies only to HTTPS connections; a plain http URL ignores it.
        if (trustAll && conn instanceof HttpsURLConnection) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
            ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        }
        // disconnect in finally releases the connection even when the status check or a read
        // throws.
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // doSend always passes a string here, because sign returns one or throws; only a
            // direct caller passing null gets no header.
            if (sign != null) {
                conn.setRequestProperty("X-Sign", sign);
            }
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
            int code = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes such as 204, is thrown as
            // HttpStatusException carrying the code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpStatusException(code, "HTTP " + code + " " + conn.getResponseMessage());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GameFileUtils.copy(in, out);
            in.close();
            // The reply is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
