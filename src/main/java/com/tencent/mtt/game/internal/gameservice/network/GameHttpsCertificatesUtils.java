/*
 * Shows a non-cancelable alert on the UI thread when a pay request meets an untrusted certificate,
 * and hands the user's answer, continue or refuse, to a listener. The built-in listener resends
 * the request with its certificate marked trusted on accept, or fails it through its own callback
 * on refuse.
 */
package com.tencent.mtt.game.internal.gameservice.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tencent.mtt.game.base.net.GameHttpsRequest;
import com.tencent.mtt.game.base.utils.GameHttpsRequestProxy;
import com.tencent.mtt.game.internal.gameplayer.utils.ThreadUtils;

/**
 * Asks the user whether to go on with a pay server whose certificate is not trusted.
 */
public class GameHttpsCertificatesUtils {

    public interface IUserCertificatesListener {

        void onAccept(GameHttpsRequest request);

        void onRefuse(GameHttpsRequest request);
    }

    /**
     * Shared by every caller of getDefaultUserCertificatesListener; it keeps no state and only
     * acts on the request passed in.
     */
    private static final IUserCertificatesListener sDefaultListener = new IUserCertificatesListener() {
        @Override
        public void onAccept(GameHttpsRequest request) {
            request.setTrustCertificate(true);
            GameHttpsRequestProxy.send(request);
        }

        @Override
        public void onRefuse(GameHttpsRequest request) {
            // The -1 code and reason mark the failure for the callback to read; with no callback
            // set, the refusal is only recorded on the request.
            request.setHttpRspCode(-1);
            request.setFailedReason("certificate not trusted");
            if (request.getHttpsCallBack() != null) {
                request.getHttpsCallBack().onHttpsTaskFail(request);
            }
        }
    };

    /**
     * Typed as Object; showCertificateNotifyDialog casts it back, so any listener passed there
     * must implement IUserCertificatesListener or the cast throws on the UI thread.
     */
    public static Object getDefaultUserCertificatesListener() {
        return sDefaultListener;
    }

    public static void showCertificateNotifyDialog(final Context context, final GameHttpsRequest request, final Object listener) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final IUserCertificatesListener userListener = (IUserCertificatesListener) listener;
                // Not cancelable, so the dialog closes only through one of its two buttons, and
                // each button calls exactly one listener method.
                new AlertDialog.Builder(context)
                        .setTitle("安全警告")
                        .setMessage("支付服务器的安全证书不受信任，是否继续访问？")
                        .setCancelable(false)
                        .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                userListener.onAccept(request);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                userListener.onRefuse(request);
                            }
                        })
                        .show();
            }
        });
    }
}
