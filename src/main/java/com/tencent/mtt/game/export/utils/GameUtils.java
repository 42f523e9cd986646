package com.tencent.mtt.game.export.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.export.GameStartInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GameUtils {

    private static final String TAG = "GameUtils";

    /** The pay server's serverName path component (a sandbox name holds "sandbox"). */
    private static final String PAY_SERVER = "gamepay";
    private static final String PAY_SERVER_SANDBOX = "gamepay_sandbox";

    /**
     * Downloads and decodes an image on the calling thread; null when it fails.
     */
    public static Bitmap downloadIconSync(Context context, String url) {
        // This blocks the calling thread. Connect and read each wait up to 10 s, so a call can
        // take about 20 s. On the main thread Android rejects the network access, which ends here
        // as null.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            try {
                // Data that is not an image decodes to null. An HTTP error status throws on
                // getInputStream and also gives null.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "downloadIconSync " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static void postToast(final Context context, final String text) {
        // The toast can be requested from any thread, since it is shown on the main looper. The
        // context is held until it runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A value read from the host's JSON: a missing or JSON-null value ("null" from optString)
     * becomes "", other text is trimmed.
     */
    public static String normalize(String s) {
        // The "null" check runs before trimming: " 42 " gives "42", "null" gives "", but " null "
        // gives "null".
        if (s == null || "null".equals(s)) {
            return "";
        }
        return s.trim();
    }

    /**
     * Sandbox when the start info asks for it or the game environment is not production.
     */
    public static boolean isSandbox(GameStartInfo startInfo) {
        // A non-zero game environment forces sandbox even when sandboxEnv is 0. A null startInfo
        // is allowed.
        return (startInfo != null && startInfo.sandboxEnv == 1) || GameEnvUtils.getGameEnv() != 0;
    }

    public static String getGamePayServer(GameStartInfo startInfo) {
        // Example: sandboxEnv 1 gives "gamepay_sandbox".
        return isSandbox(startInfo) ? PAY_SERVER_SANDBOX : PAY_SERVER;
    }
}
