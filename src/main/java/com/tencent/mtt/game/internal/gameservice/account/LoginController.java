/*
 * Drives a login through a subclass: login posts the loading dialog to the UI thread and then
 * calls doLogin, and the subclass ends the run through onLoginSuccess or onLoginFail, each of
 * which logs the uin and posts the dialog's dismissal. The dialog field is only read or written
 * inside those UI-thread runnables.
 */
package com.tencent.mtt.game.internal.gameservice.account;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tencent.mtt.game.base.utils.GameResUtils;
import com.tencent.mtt.game.internal.gameplayer.utils.ThreadUtils;

/**
 * A login run: login() shows the loading dialog and starts doLogin(); the subclass ends it with
 * onLoginSuccess (which saves the data) or onLoginFail, and either one dismisses the dialog.
 */
public abstract class LoginController {

    private static final String TAG = "LoginController";

    protected Context mContext;
    private GameLoadingDialog mLoadingDialog;

    public LoginController(Context context) {
        mContext = context;
    }

    public void login() {
        showLoddingDialog();
        doLogin();
    }

    protected abstract void doLogin();

    protected abstract void doCancelLogin();

    protected abstract boolean doSaveLoginData(Object data);

    /** Only an Activity can show a dialog; elsewhere the login runs without one. */
    protected void showLoddingDialog() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A non-Activity context or a finishing Activity gets no dialog; the later dismiss
                // then finds null and does nothing.
                if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
                    return;
                }
                // Kept until dismissed, so a second call before dismissal shows the same dialog
                // again.
                if (mLoadingDialog == null) {
                    mLoadingDialog = new GameLoadingDialog(mContext);
                    mLoadingDialog.updateText(GameResUtils.getString("game_player_logining"));
                }
                mLoadingDialog.show();
            }
        });
    }

    protected void dissMissLoddingDialog() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                    // Cleared so the next login builds a fresh dialog.
                    mLoadingDialog = null;
                }
            }
        });
    }

    protected void onLoginSuccess(String uin, Object data) {
        Log.d(TAG, "login success uin:" + uin);
        dissMissLoddingDialog();
        // The dismissal is posted before saving, and the boolean doSaveLoginData returns is not
        // used here.
        doSaveLoginData(data);
    }

    protected void onLoginFail(String uin, int errCode, String msg) {
        Log.d(TAG, "login fail uin:" + uin + " errCode:" + errCode + " msg:" + msg);
        dissMissLoddingDialog();
    }
}
