/*
 * Shows a pay page full-screen in a translucent dialog's WebView and turns the page's navigations
 * into listener callbacks. The caller sets the listener, the URL and optionally the account, then
 * calls prepair(), which builds the WebView, writes the account cookies, shows the dialog and
 * loads the page. The first finished page load reports onPayPrepair. handleUrl catches the result
 * link, parses its ret, msg and errorCode, dismisses the dialog and reports onPayFinish. sms and
 * smsto links are split into number and body and offered to the listener before an SMS app is
 * started, and cancelling the dialog reports RET_CANCEL.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The pay page in a WebView, for hosts without their own pay SDK. The page ends by opening its
 * result link (PAY_RESULT_URL?ret=..&msg=..&errorCode=..); sms links go to the host first.
 */
public class GamePayWebViewDialog extends Dialog {

    private static final String TAG = "GamePayWebViewDialog";
    /**
     * Matched by prefix with startsWith, so any query string after it is accepted and read in
     * handleUrl.
     */
    public static final String PAY_RESULT_URL = "gamepay://result";

    /**
     * Returning true from shouldOverrideSmsBehavior stops the dialog from starting an SMS app
     * itself.
     */
    public interface PayWebViewDialogListener {

        void onPayFinish(int ret, String msg, int extraErrCode);

        void onPayPrepair();

        boolean shouldOverrideSmsBehavior(String phoneNumber, String message);
    }

    private PayWebViewDialogListener mListener;
    private String mUrl;
    private String mUin;
    private String mToken;
    private int mLoginType;
    /**
     * Set by the first onPageFinished, so later page loads and redirects do not report
     * onPayPrepair again.
     */
    private boolean mPrepared;
    WebView mWebView;

    public GamePayWebViewDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // Back-key cancel reaches this listener, so setMidasPayListener must have been called
        // before the dialog can be cancelled.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mListener.onPayFinish(Game3rdPartyPayHelper.RET_CANCEL, "user cancel", 0);
            }
        });
    }

    public void setMidasPayListener(PayWebViewDialogListener listener) {
        mListener = listener;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Only mUin decides whether cookies are written; the token and login type are sent along with
     * it.
     */
    public void setUinAndToken(String uin, String token, int loginType) {
        mUin = uin;
        mToken = token;
        mLoginType = loginType;
    }

    /**
     * mUrl must be set first, because it is both the cookie target and the page to load.
     */
    public void prepair() {
        mWebView = new WebView(getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True keeps the WebView from loading result and sms links itself; false lets
                // ordinary pages load.
                return handleUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!mPrepared) {
                    mPrepared = true;
                    mListener.onPayPrepair();
                }
            }
        });
        setContentView(mWebView);
        if (mUin != null) {
            // the pay page reads the account from its cookies
            CookieManager cookieManager = CookieManager.getInstance();
            // Each call stores one name=value cookie for the URL, so the three calls leave three
            // separate cookies.
            cookieManager.setCookie(mUrl, "uin=" + mUin);
            cookieManager.setCookie(mUrl, "token=" + mToken);
            cookieManager.setCookie(mUrl, "logintype=" + mLoginType);
        }
        // The dialog is shown before loading starts, with the WebView already set as its content.
        show();
        mWebView.loadUrl(mUrl);
    }

    boolean handleUrl(String url) {
        if (url.startsWith(PAY_RESULT_URL)) {
            Uri uri = Uri.parse(url);
            int ret = parseInt(uri.getQueryParameter("ret"), Game3rdPartyPayHelper.RET_FAILED);
            String msg = uri.getQueryParameter("msg");
            int errorCode = parseInt(uri.getQueryParameter("errorCode"), 0);
            // dismiss does not run the cancel listener, so only this result is reported.
            dismiss();
            mListener.onPayFinish(ret, msg != null ? msg : "", errorCode);
            return true;
        }
        if (url.startsWith("sms:") || url.startsWith("smsto:")) {
            // sms:<number>?body=<message>
            String part = url.substring(url.indexOf(':') + 1);
            // For smsto:12345?body=hi%20there, part is "12345?body=hi%20there"; without a '?' all
            // of it is the number and the message stays empty.
            String number = part;
            String message = "";
            int query = part.indexOf('?');
            if (query >= 0) {
                number = part.substring(0, query);
                // Other parameters are ignored and a later body= wins; in the example the message
                // becomes "hi there".
                for (String pair : part.substring(query + 1).split("&")) {
                    if (pair.startsWith("body=")) {
                        message = Uri.decode(pair.substring(5));
                    }
                }
            }
            // Decoding happens after the split, so an encoded ? or & inside the number cannot cut
            // it short.
            number = Uri.decode(number);
            if (!mListener.shouldOverrideSmsBehavior(number, message)) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
                intent.putExtra("sms_body", message);
                // If no app handles SENDTO, the error is only logged and the link still counts as
                // handled.
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "no sms app", e);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Integer.parseInt also throws NumberFormatException for null, so absent parameters fall back
     * to the default too.
     */
    private static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
