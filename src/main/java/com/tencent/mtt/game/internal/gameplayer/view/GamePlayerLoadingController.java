/*
 * Drives a game loading screen: it owns a GamePlayerLoadingView, turns engine and plugin
 * preparation stages and game-info events into loading or error states on that view, and routes
 * button clicks back to a delegate or error listener. Queued view updates go through a Handler on
 * the main looper whose callback is this object, so every message code ends up in handleMessage.
 * Splash tips arrive from GameSplashTipsManager through the listener callbacks and rotate on the
 * view every three seconds while it is shown as a game loading screen. The view is attached with
 * doAttachLoadview and later removed with doDettachView, which also unregisters the tips listener.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mtt.game.base.thread.GameNetAsyncWorkThread;
import com.tencent.mtt.game.base.utils.GameApnUtils;
import com.tencent.mtt.game.export.IGamePlayerClient;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;
import com.tencent.mtt.game.internal.gameplayer.splash.GameSplashTipsManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class GamePlayerLoadingController implements Handler.Callback, View.OnClickListener, GameSplashTipsManager.ISplashTipsUpdateListener {

    public final static String TAG = "QBGamePlayerLoadingController";

    /**
     * Error state read back from the view; onClick picks the retry action from it and statRetry
     * picks the reported phase.
     */
    enum ErrorType {
        NONE,
        PLUGIN_LOAD_ERROR,
        SPACE_NOT_ENOUGHT_ERROR,
        LOAD_ERROR,
        ERROR_GAME_IMFORATION,
        CPU_UNSUPPORT,
        ENGINEFRAMEWORK_LOAD_ERROR,
        RUNTIME_GAME_LOADING_ERROR,
        ENGINE_INIT_ERROR
    }

    /**
     * Progress state of the view; the pause button toggles between PLUGIN_LOADING and
     * PLUGIN_LOADING_PAUSE.
     */
    enum LoadingType {
        NONE,
        IMFORATION_START,
        PLUGIN_LOADING,
        PLUGIN_LOADING_PAUSE,
        PLUGIN_INSTALLING,
        RUNTIME_GAME_LOADING
    }

    /**
     * Base view kind; canCircleTips allows tip rotation only for GAME_LOADING.
     */
    enum ViewType {
        NONE,
        GAME_LOADING,
        GAME_ERROR
    }

    private GamePlayerLoadingView loadingView;
    private Handler              handler;
    /**
     * These ids are compared with view ids in onClick; IDC_BTN_RETRY and IDC_BTN_LOAD are also
     * sent as handler message codes, while a message code of 2 is handled as MSG_ON_UPDATE_TIPS.
     */
    public final static int IDC_BTN_RETRY = 0;
    public final static int IDC_BTN_LOAD = 1;
    public final static int IDC_BTN_PAUSE = 2;
    public final static int MSG_ON_UPDATE_TIPS = 2;
    public final static int MSG_ON_START_TIPS = 3;
    public final static long UPDATE_TIME_DELAY = 3000L;
    /**
     * Replaced on every onGamePrepareProgress call, so retry and pause act on the delegate from
     * the latest stage report.
     */
    IGamePlayerClient.GameEngineLoaderDelegate delegate;
    IGamePlayerLoadingErrorListener errorListener;

    /**
     * Current splash tips, refreshed from the manager on attach and on each tips callback; null or
     * empty means no rotation.
     */
    private ArrayList<String> tips;

    public GamePlayerLoadingController( Context appContext )
    {
        loadingView = new GamePlayerLoadingView(appContext);
        loadingView.setOnClickListener(this);
        // Main looper so that queued messages touch the view on the UI thread whichever thread
        // posted them.
        handler = new Handler(Looper.getMainLooper(), this);
        GameSplashTipsManager.getInstance().addListener(this);//先注册listener后load，不然load读出数据后可能会通知过晚
        GameNetAsyncWorkThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                GameSplashTipsManager.getInstance().load();
            }
        });
        // Read once here; later network changes do not affect where tips are started.
        mobileData = !GameApnUtils.isWifiMode()&& GameApnUtils.isNetworkAvailable();
    }

    /**
     * Next position in tips to show; wraps to zero after the last tip.
     */
    private int tipIndex;
    private boolean mobileData;//当前是否为移动数据

    @Override
    public boolean handleMessage(Message msg) {
        boolean bRet = false;
        if( msg.what == IDC_BTN_RETRY )
        {
            // Retry message resets the view to the info-loading text with an empty label.
            loadingView.setLoadingText(LoadingType.IMFORATION_START,"",0);
            bRet = true;
        }else if( msg.what == IDC_BTN_LOAD )
        {
            // Shows the installing text posted one second earlier by stage 1 of
            // onGamePrepareProgress.
            loadingView.setLoadingText(LoadingType.PLUGIN_INSTALLING,(String)msg.obj,0);
            bRet = true;
        }else if (msg.what == MSG_ON_UPDATE_TIPS) {
            // Example with three tips: indexes 0, 1, 2 are shown, then 0 again; the next tick is
            // scheduled only while canCircleTips holds, so detaching or switching to an error view
            // ends the loop after the current tick.
            if (tips != null && tips.size() > 0) {
                loadingView.setTips(tips.get(tipIndex));
                tipIndex++;
                if (tipIndex >= tips.size()) {
                    tipIndex = 0;
                }

                if (canCircleTips()){
                    handler.sendEmptyMessageDelayed(MSG_ON_UPDATE_TIPS, UPDATE_TIME_DELAY);
                }
            }
        }else if (msg.what == MSG_ON_START_TIPS) {
            // Starting only when no update is queued keeps a single rotation loop even if several
            // start requests arrive.
            if (tips != null && tips.size() > 0 && !handler.hasMessages(MSG_ON_UPDATE_TIPS)) {
                handler.sendEmptyMessage(MSG_ON_UPDATE_TIPS);
            }
        }
        // Returns true only for the two text messages; tip messages report false although they are
        // fully handled here.
        return bRet;
    }


    /**
     * 是否可以轮播提示，必须切换游戏LoadingView切换游戏游戏LoadingView，切换其它View所开始轮播无效，同理如果正在轮播游戏LoadingView切换其它View应停止轮播
     * @return 是否可以轮播
     */
    public boolean canCircleTips(){
        return loadingView.getVisibility() == View.VISIBLE && loadingView.getParent() != null && loadingView.getBaseType() == ViewType.GAME_LOADING;
    }
    
    public void doAttachLoadview( ViewGroup parentView, ViewGroup.LayoutParams lp )
    {
        // A second attach while the view has a parent is ignored, which also avoids restarting
        // tips.
        if (loadingView.getParent() == null){
            parentView.addView(loadingView, lp);

            // On mobile data tips are not started here; showLoadingViewForRuntimeLoadGame starts
            // them instead.
            if (! mobileData){
                tips = GameSplashTipsManager.getInstance().getSplashTips();
                // Removing before sending leaves at most one pending start request.
                handler.removeMessages(MSG_ON_START_TIPS);
                handler.sendEmptyMessage(MSG_ON_START_TIPS);
            }
        }
    }

    public void doDettachView( ViewGroup parentView )
    {
        // A pending MSG_ON_UPDATE_TIPS may still fire once, but it does not reschedule because the
        // view no longer has a parent.
        parentView.removeView(loadingView);

        //清除轮播通知
        handler.removeMessages(MSG_ON_START_TIPS);

        //销毁监听
        GameSplashTipsManager.getInstance().removeListener(this);
    }

    public void setLoadingText(LoadingType loadType, String text, int totalSize )
    {
        loadingView.setLoadingText(loadType,text,totalSize);
    }

    public void setErrorText( ErrorType eType, String text )
    {
        loadingView.setErrorText(eType,text);
    }

    public void setX5GamePlayerLoadingErrorListener( IGamePlayerLoadingErrorListener iError )
    {
        errorListener = iError;
    }

    public void addLoadingTextView( boolean isLogoView,boolean force )
    {
        loadingView.addLoadingTextView(isLogoView, force);
    }

    public void setDelegate(  IGamePlayerClient.GameEngineLoaderDelegate delegate )
    {
        this.delegate = delegate;
    }

    public void setDownloadSize( float downloadSize )
    {
        loadingView.setDownloadSize(downloadSize);
    }

    public ErrorType getErrorType()
    {
        return loadingView.getErrorType();
    }

    public boolean isShowing(){
        return loadingView.getParent()!=null;
    }


    @Override
    public void onClick(View v) {

        //重试按钮
        if (v.getId() == IDC_BTN_RETRY){
            // Engine errors ask the listener to reboot, plugin and runtime errors retry through
            // the delegate, game-info and load errors reload through the listener, and CPU or
            // storage errors shut down; nothing happens when the needed target is null.
            switch (loadingView.getErrorType()){
                case ENGINEFRAMEWORK_LOAD_ERROR:
                case ENGINE_INIT_ERROR:
                    if( errorListener != null ){
                        errorListener.onRetryReboot();
                    }
                    break;
                case PLUGIN_LOAD_ERROR:
                case RUNTIME_GAME_LOADING_ERROR:
                    if( delegate != null )
                    {
                        statRetry();
                        delegate.retry();
                    }
                    break;
                case ERROR_GAME_IMFORATION:
                case LOAD_ERROR:
                    if( errorListener != null ){
                        statRetry();
                        errorListener.onRetryLoad();
                    }
                    break;
                case CPU_UNSUPPORT:
                case SPACE_NOT_ENOUGHT_ERROR:
                    if( errorListener != null ){
                        errorListener.onShuttdown();
                    }
                    break;
                case NONE:
                    break;
                default:
                    break;
            }
        }else if( v.getId() == IDC_BTN_PAUSE ){
            if( delegate != null ){
                // Pauses while downloading and resumes through retry when paused; other loading
                // types ignore the button.
                if( loadingView.getLoadingType() == LoadingType.PLUGIN_LOADING ){
                    delegate.pauseDownload();
                }else if( loadingView.getLoadingType() == LoadingType.PLUGIN_LOADING_PAUSE ) {
                    delegate.retry();
                }
            }
        }
    }


    public void statRetry()
    {
        // Phase is 1 for plugin load errors, 3 for runtime loading errors and 0 for other types
        // except CPU_UNSUPPORT and ENGINEFRAMEWORK_LOAD_ERROR, which keep whatever
        // createTriggerStatEvent set. From onClick it is reached only for plugin, runtime,
        // game-info and load errors, so the last two report 0.
        GameStatEventInfo info = GameStatEventInfo.createTriggerStatEvent(10);
        info.errorCode = 1498;
        if( loadingView.getErrorType() == ErrorType.PLUGIN_LOAD_ERROR ){
            info.phase = 1;
        }else if( loadingView.getErrorType() == ErrorType.RUNTIME_GAME_LOADING_ERROR ){
            info.phase = 3;
        }else if( loadingView.getErrorType() != ErrorType.CPU_UNSUPPORT
                && loadingView.getErrorType() != ErrorType.ENGINEFRAMEWORK_LOAD_ERROR
                ){
            info.phase = 0;
        }
        GamePlayerStatistics.getInstance().statGameQuality(info);
    }

    @Override
    public void onTipsUpdate()
    {
        tips = GameSplashTipsManager.getInstance().getSplashTips();
        // A new list restarts rotation at the first tip, so the index cannot point past a shorter
        // list.
        tipIndex = 0;

        if (! mobileData){
            //清除轮播通知
            handler.removeMessages(MSG_ON_START_TIPS);
            handler.sendEmptyMessage(MSG_ON_START_TIPS);
        }
    }

    public void onGamePrepareProgress( int stage, int totalLength, String tipsText, IGamePlayerClient.GameEngineLoaderDelegate gameEngineDelegate, JSONObject msgObject )
    {
        delegate = gameEngineDelegate;
        // Stage 1 posts the installing text after 1000 ms, replacing any pending one; 2 sets the
        // total size and switches to download progress; 3 updates progress with totalLength;
        // negative codes show errors; 4 to 7 show runtime game loading. Unknown stages are
        // ignored.
        switch ( stage ){
            case 1:
                handler.removeMessages(IDC_BTN_LOAD);
                Message msg =  handler.obtainMessage(IDC_BTN_LOAD);
                msg.obj = tipsText;
                handler.sendMessageDelayed(msg, 1000 );
                break;
            case 2:
                handler.removeMessages(IDC_BTN_LOAD);
                loadingView.setDownloadSize(totalLength);
                loadingView.setLoadingText(LoadingType.PLUGIN_LOADING, tipsText, 0);
                break;
            case 3:
                loadingView.setLoadingText(LoadingType.PLUGIN_LOADING, tipsText, totalLength);
                break;
            case -1:
            case -5:
                // Cancelling the delayed installing text keeps it from overwriting the error when
                // it would have fired.
                handler.removeMessages(IDC_BTN_LOAD);
                loadingView.setErrorText(ErrorType.PLUGIN_LOAD_ERROR, tipsText);
                break;
            case -2:
                handler.removeMessages(IDC_BTN_LOAD);
                loadingView.setErrorText(ErrorType.RUNTIME_GAME_LOADING_ERROR, tipsText );
                break;
            case -3:
                handler.removeMessages(IDC_BTN_LOAD);
                loadingView.setErrorText(ErrorType.SPACE_NOT_ENOUGHT_ERROR, "");
                break;
            case -6:
                handler.removeMessages(IDC_BTN_LOAD);
                loadingView.setErrorText(ErrorType.ENGINE_INIT_ERROR,"");
                break;
            case 4:
                // Unlike stage 5, stage 4 leaves any pending installing message queued, so it can
                // still replace the runtime text when it fires.
                showLoadingViewForRuntimeLoadGame( 0 );
                break;
            case 5:
                handler.removeMessages(IDC_BTN_LOAD);
                showLoadingViewForRuntimeLoadGame( 0 );
                break;
            case 6:
                showLoadingViewForRuntimeLoadGame(totalLength);
                break;
            case 7:
                showLoadingViewForRuntimeLoadGame(totalLength);
                break;
            default:
                break;
        }
    }


    public void showLoadingViewForRuntimeLoadGame( int progress )
    {
        // Here tips start only on mobile data, the case that doAttachLoadview and the tips
        // callbacks skip.
        if (mobileData){
            //清除轮播通知
            handler.removeMessages(MSG_ON_START_TIPS);
            handler.sendEmptyMessage(MSG_ON_START_TIPS);
        }
        loadingView.setLoadingText( LoadingType.RUNTIME_GAME_LOADING, null, progress );
    }

    public void onGameInfoFail() {
        // Drops a queued info-start text so it cannot replace the error once shown.
        handler.removeMessages(IDC_BTN_RETRY);
        loadingView.setErrorText(ErrorType.ERROR_GAME_IMFORATION, "");
    }

    public void onGameInfoStart() {
        handler.removeMessages(IDC_BTN_RETRY);
        // Queued rather than applied directly, so onGameInfoGet or onGameInfoFail can still cancel
        // it before it runs.
        handler.sendEmptyMessage(IDC_BTN_RETRY);
    }

    public void onGameInfoGet() {
        handler.removeMessages(IDC_BTN_RETRY);
    }

    public void onGameInfoCpuUnSupport() {
        // Unlike onGameInfoFail, any queued info-start message stays in place.
        loadingView.setErrorText(ErrorType.CPU_UNSUPPORT, "");
    }


    @Override
    public void onTipsLoaded() {
        // Unlike onTipsUpdate, tipIndex is kept, so rotation continues from its current position.
        tips = GameSplashTipsManager.getInstance().getSplashTips();

        if (! mobileData){
            //清除轮播通知
            handler.removeMessages(MSG_ON_START_TIPS);
            handler.sendEmptyMessage(MSG_ON_START_TIPS);
        }
    }
}
