/*
 * Hosts one game session inside an Android layout and routes it from start request to playable
 * screen. run(GameStartInfo) vets the request, records start statistics and hands it to
 * informationParser; when the parser reports success, onGameInfoGet builds the run JSON and starts
 * mGamePlayer, which reports progress through onGamePrepareProgress. The loading view takes that
 * progress until stage 8, when it is detached and a main-thread message builds the floating menu.
 * Screen-mode callbacks from screenController pause or resume the player and show or expand the
 * minimize button. menuController, gameRunJson and the start timing and phase fields are shared
 * across these paths.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.tencent.mtt.game.base.data.ToastOnMenuInfo;
import com.tencent.mtt.game.base.utils.GameCommonUtils;
import com.tencent.mtt.game.base.utils.GameDeviceUtils;
import com.tencent.mtt.game.base.utils.GameEnvUtils;
import com.tencent.mtt.game.export.GamePlayerView;
import com.tencent.mtt.game.export.GameRuntimeEnv;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.IGamePlayer;
import com.tencent.mtt.game.export.IGamePlayerClient;
import com.tencent.mtt.game.export.IGamePlayerClientExtension;
import com.tencent.mtt.game.export.IGamePlayerDefaultService;
import com.tencent.mtt.game.export.IGamePlayerMinButtonClickListener;
import com.tencent.mtt.game.export.IGamePlayerScreenChangeListener;
import com.tencent.mtt.game.export.IGamePlayerService;
import com.tencent.mtt.game.export.IGamePlayerViewClient;
import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.stat.GamePlayerStatistics;
import com.tencent.mtt.game.export.utils.info.GameInfo;
import com.tencent.mtt.game.export.utils.info.GameStatEventInfo;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameplayer.GamePlayer;
import com.tencent.mtt.game.internal.gameplayer.screen.GamePlayerScreenController;
import com.tencent.mtt.game.internal.gameplayer.stat.GamePlayerStatAsyncWorkThread;
import com.tencent.mtt.game.internal.gameplayer.utils.ThreadUtils;
import com.tencent.mtt.game.internal.gameplayer.view.menu.GameMinimizeContainer;
import com.tencent.mtt.game.internal.gameplayer.view.menu.GamePlayerMenuController;
import com.tencent.mtt.game.internal.gameplayer.view.menu.IGamePlayerMenuClickListener;
import com.tencent.mtt.game.internal.gameservice.GamePlayerDefaultService;
import com.tencent.mtt.game.internal.gameservice.account.GameAccountManager;
import com.tencent.mtt.game.internal.gameservice.recharge.RechargeManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePlayerViewImpl extends GamePlayerView implements Handler.Callback, IGamePlayerClient, IGamePlayerScreenChangeListener,
		GameInformationParser.IQBGameInformationParseListener, GameInputMethodMonitor.IGameInputMethodListener, IGameMileStoneListener, IGamePlayerLoadingErrorListener,
		GameMinimizeContainer.IGameMinmizeBtnListener, IGamePlayerMenuClickListener {
    
	/**
	 * Template with two %s slots, filled with the qbid and the URL-encoded nickname in
	 * OnOpenUsercenterOfMenuClick; used when GameEnvUtils.getGameEnv() returns 0, and the next
	 * constant is used otherwise.
	 */
	public static final String GAME_USER_CENTER_URL = "http://usercenter.example/?ch=003503&qbid=%s&nickname=%s#/usercenter";
	public static final String GAME_USER_CENTER_URL_TEST = "http://usercenter-test.example/?ch=003503&qbid=%s&nickname=%s#/usercenter";
	
	private Context context;

	private GameRuntimeEnv runtimeEnv;
	IGamePlayerDefaultService defaultService;
	private IGamePlayerViewClient viewClient;

	protected IGamePlayer mGamePlayer;
	protected IGamePlayerScreenChangeListener mScreenChangedListener;
	GamePlayerLoadingController loadingController;

	private GamePlayerScreenController screenController;

	protected GameInputMethodMonitor mInputMethodMonitor;

	protected GameMinimizeContainer mMinimizeBtn;

	protected IGamePlayerMinButtonClickListener mMinButtonClickListener;

	/**
	 * Copied from the start info in run(GameStartInfo) and written into the run JSON as "x5custom"
	 * by onGameInfoGet; an empty value removes that key instead.
	 */
	private String x5CustomData = "";
	
	private String channel = "";
	
	private GameStartInfo startInfo;
	
	GamePlayerMenuController menuController;
	
	private GameInformationParser informationParser;
	
	/**
	 * Set only by updateGamePhase, and sent as the phase of the error event when Back is pressed
	 * during loading.
	 */
	private int startPhase = 0;
	
	/**
	 * Stays -1 until prepare stage 1, 2 or 7 arrives; buildExpandInfo drops progress values of 0
	 * or less, so neither -1 nor 0 shows in the report.
	 */
	private int startProgress = -1;
	
	/**
	 * Reset by reportGameStart and zeroed by reportErrorStat, so an error event carries a cost
	 * only the first time it is reported for a start.
	 */
	private long startTime = System.currentTimeMillis();

	public GamePlayerViewImpl(Context context) {
		// Builds its own runtime environment, whose env mode decides whether the minimize button
		// is used.
		this(context, new GameRuntimeEnv(context));
	}

	public GamePlayerViewImpl(Context context, GameRuntimeEnv runtimeEnv) {
		super(context);

		this.context = context;
		this.runtimeEnv = runtimeEnv;

		// The loading view is attached before the player is created, so it is the first child; the
		// game view is later inserted below it at index 0.
		screenController = new GamePlayerScreenController(this, runtimeEnv, this);
		mInputMethodMonitor = new GameInputMethodMonitor(this, this);

		setFocusableInTouchMode(true);
		setBackgroundColor(Color.WHITE);

		initLoadingView();

		mGamePlayer = new GamePlayer(this.context, this);
		
		informationParser = new GameInformationParser(context);
		informationParser.setListener(this);
		
		// Registers this view for its own milestones, so the engine info fetched at stage 5
		// reaches onMileStoneHappen unless another listener is set.
		setMileStoneListener(this);
	}
	
	

	//use for popthemenu
	private Handler handler = new Handler(Looper.getMainLooper(), this);
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean isDoDone = false;
		
		if(msg.what == 1){
			if(mMinimizeBtn != null){
				mMinimizeBtn.maxmize();
			}
			isDoDone = true;
		}else if(msg.what == 2) {
			if(getParent() != null) {
		        getParent().requestLayout();
		    }
			isDoDone = true;
		}else if(msg.what == 3){
			// The menu is built only while none exists. run() and a new accepted request null the
			// field, so each game start gets a fresh controller. The view is added only after the
			// async prepare finishes, and only while this controller is still the player's.
			if(menuController == null) {
				final GamePlayerMenuController controller = menuController = new GamePlayerMenuController((Activity) this.getContext(),startInfo,informationParser.getInitialMenuList(),this );
				// Each registration is paired with removeOnLoginListener in run(JSONObject), in
				// the accepted branch of run(GameStartInfo) and in doCloseGamePlayer, which also
				// null the field.
				GameAccountManager.getInstance().addOnLoginListener(menuController);
				menuController.prepareAsync(new GamePlayerMenuController.MenuAsyncTaskListener() {
					
					@Override
					public void onTaskFinished() {
						if (menuController == controller) {
							addView(controller.getView());
						}
					}
				});
			}
			isDoDone = true;
		}
		
		return isDoDone;
	}    

	/**
	 * Last run JSON given to the player, set by run(JSONObject) or onGameInfoGet; onRetryLoad
	 * reruns it and close reports pass it to the host.
	 */
	private JSONObject gameRunJson;

	/**
	 * Starts a game from a ready run JSON and skips the information parser. Only gameId goes into
	 * the start info, and the start is reported before the player runs, so startTime measures from
	 * here.
	 */
	public void run(JSONObject runJson) {
		if (runJson == null) {
			return;
		}
		GameAccountManager.getInstance().removeOnLoginListener(menuController);
		// Clearing the field lets the stage-8 message build a fresh menu for this game.
		menuController = null;
		GameAccountManager.getInstance().init();
		gameRunJson = runJson;
		if (mGamePlayer != null) {
			GameStartInfo runStartInfo = new GameStartInfo();
			runStartInfo.gameId = gameRunJson.optString("gameId","");
			reportGameStart(runStartInfo);
			if (defaultService != null) {
				defaultService.onGameStart(runStartInfo);
			}
			mGamePlayer.run(gameRunJson);
		} else {
			loadingController.setErrorText(GamePlayerLoadingController.ErrorType.ENGINEFRAMEWORK_LOAD_ERROR, "");
		}
	}

	/* package */void detachLoadingView() {
		// Nulling the controller makes isLoadingViewShowing false afterwards, which changes how
		// Back is handled and what close reports pass to the host; initLoadingView builds a new
		// one.
		if (loadingController != null) {
			loadingController.doDettachView(this);
			loadingController = null;
		}
	}

	/* package */void attachLoadingView() {
		if (loadingController != null) {

			loadingController.doAttachLoadview(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

	/* package */void initLoadingView() {
		// Builds the controller only once but attaches it on every call, so the accepted branch of
		// run(GameStartInfo) puts back a view that stage 8 removed.
		if (loadingController == null) {

			loadingController = new GamePlayerLoadingController(context);
			loadingController.setX5GamePlayerLoadingErrorListener(this);
		}
		attachLoadingView();
	}

	@Override
	public void onRetryLoad() {
		GamePlayerLoadingController.ErrorType errorType = GamePlayerLoadingController.ErrorType.NONE;
		if (loadingController != null) {
			errorType = loadingController.getErrorType();
		}

		if (errorType == GamePlayerLoadingController.ErrorType.ERROR_GAME_IMFORATION) {
			informationParser.reParseGameInfo();
		} else {
			if (mGamePlayer != null) {
				mGamePlayer.run(gameRunJson);
			}
		}
	}

	@Override
	public void onRetryReboot() {
		if (viewClient != null) {
			viewClient.doRebootGameActivity(null, true);
		}
	}

	@Override
	public void doDetachGameView(View gameView, JSONObject runJson) {
		// Removes every child, so the loading view and the menu view go with the game view.
		removeAllViews();
		this.gameView = null;
	}

	/**
	 * Stage 8 means the game is ready: the loading view is removed, success is reported with the
	 * time since the game started, and menu creation is queued. Earlier
	 * stages feed the loading view. The phase is recorded first so a later back-press error report
	 * carries the last phase reached.
	 */
	@Override
	public void onGamePrepareProgress(int stage, int progress, String text, IGamePlayerClient.GameEngineLoaderDelegate delegate,
			JSONObject eventData) {
		updateGamePhase(stage, progress);
		
		if (stage == 8) {
			detachLoadingView();
			
			// 上报启动成功的统计
			GameStatEventInfo statEventInfo = GameStatEventInfo.createSuccessStatEvent(10);
			statEventInfo.expand = getStartStep();
			statEventInfo.cost = System.currentTimeMillis() - startTime;
			GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
			
			// Menu creation goes through the main-looper handler, so it runs on the main thread
			// whatever thread reports progress.
			handler.sendEmptyMessage(3);
		} else if (loadingController != null) {
			loadingController.onGamePrepareProgress(stage, progress, text, delegate, eventData);
		}
		
		// Engine info is fetched off the main thread once stage 5 is reached.
		if(stage == 5){
			//engine Info
			postEngineInfo();
		}
	}

	@Override
	public void doAttachGameView(View gameView, JSONObject runJson) {
		// Both focus flags are set so key events can reach the game view, which dispatchKeyEvent
		// forwards to first.
		this.gameView = gameView;
		this.gameView.setFocusable(true);
		this.gameView.setFocusableInTouchMode(true);
		gameView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		if (gameView.getParent() == null) {
			// Index 0 keeps the game view under the loading view and the menu view added later; a
			// view that already has a parent is not added again.
			addView(gameView, 0);
		}
	}

	public boolean doShowGameMenu(JSONObject runJson) {
		boolean ret = false;
		// The menu exists only after stage 8 has been processed, so this returns false while the
		// game is loading.
		if(menuController != null) {
			menuController.requestExpandMenu(false);
			ret  = true;
		}
		else {
			ret = false;
		}
		return ret;
	}

	@Override
	public void onShuttdown() {
		if (viewClient != null) {
			// The second argument is true when no loading view is showing, meaning loading had
			// finished or the view was detached.
			viewClient.doCloseGamePlayer(gameRunJson, loadingController == null || !loadingController.isShowing());
		}
	}

	@Override
	public void onGameInfoFail() {
		if (loadingController != null) {
			loadingController.onGameInfoFail();
		}
	}

	@Override
	public void onGameInfoStart() {
		if (loadingController != null) {
			loadingController.onGameInfoStart();
		}
	}

	@Override
	public void onGameInfoGet() {
		if (loadingController != null) {
			loadingController.onGameInfoGet();
		}

		if (mGamePlayer != null) {
			// The parser supplies the run JSON, and this view adds the custom data and channel
			// from the last start request.
			gameRunJson = informationParser.getRunJson();
			try {
				if (!TextUtils.isEmpty(x5CustomData)) {
					gameRunJson.put("x5custom", x5CustomData);
				} else {
					gameRunJson.remove("x5custom");
				}
				if(!TextUtils.isEmpty(channel)){
					gameRunJson.put("ch", channel);
				}else{
					gameRunJson.remove("ch");
				}
			} catch (JSONException e) {
			}
			mGamePlayer.run(gameRunJson);
			// Stores the run JSON for crash reports with no engine info yet; onMileStoneHappen
			// fills that in after stage 5.
			GameEnvUtils.setGameCrashMessage(gameRunJson, null);
		}
	}

	@Override
	public void onGameCpuUnSupport() {
		if (loadingController != null) {
			loadingController.onGameInfoCpuUnSupport();
		}
	}

	private View gameView;

	public boolean isLoadingViewShowing() {
		// False when the controller has been detached.
		return loadingController != null ? loadingController.isShowing() : false;
	}

	private void reportGameStart(GameStartInfo runStartInfo) {

		// 记录game启动的信息
		startInfo = runStartInfo;
		startTime = System.currentTimeMillis();
		String gameId = runStartInfo.gameId;
		String channelStr = runStartInfo.ch;
		// 注册游戏和渠道，写入统计数据
		GamePlayerStatistics.getInstance().registerGame(gameId);
		GamePlayerStatistics.getInstance().registerChannel(channelStr);

		// 数据上报设置
		GameStatEventInfo statEventInfo = GameStatEventInfo.createTriggerStatEvent(10);
		statEventInfo.gameId = gameId;
		GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		if (mGamePlayer != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (isLoadingViewShowing()) {
				reportErrorStat();
				mGamePlayer.exit();
				ret = true;
			} else {
				
				if(gameView != null) {
					ret = gameView.dispatchKeyEvent(event);
				}
				if(menuController != null && !ret && event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					menuController.requestExpandMenu(true);
					ret = true;
				}
			}
		}else if(event.getAction()==KeyEvent.ACTION_DOWN && (event.getKeyCode()==KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode()==KeyEvent.KEYCODE_VOLUME_UP)){
			// volume key presses are swallowed
		}
		else {
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}

	private  void reportErrorStat(){
		// For example, a game started 3000 ms earlier gets cost 3000; startTime then drops to 0,
		// so a second call leaves cost unset.
		GameStatEventInfo statEventInfo = GameStatEventInfo.createErrorStatEvent(10, 0);
		if(startTime > 0){
			statEventInfo.cost = System.currentTimeMillis() - startTime;
			startTime = 0;
		}
		String startStep = getStartStep();
		statEventInfo.phase = startPhase;
		statEventInfo.expand = buildExpandInfo("", startStep, startProgress, getPluginVersion());
		// report synchronously
		statEventInfo.mIsSync = true;
		GamePlayerStatistics.getInstance().statGameQuality(statEventInfo);
	}
	
	@Override
	public void OnRechargeOfMenuClick() {
		//charge
		if(getContext() != null && getContext() instanceof Activity ) {
			if(defaultService != null) {
				GameStartInfo startInfo = defaultService.getRunningGameInfo();
				if(startInfo != null && ! TextUtils.isEmpty(startInfo.gameId)) {
					GameUserInfo userInfo = GameAccountManager.getInstance().getGameAuthInfo(startInfo.gameId);
					if(userInfo != null) {
						RechargeManager.getInstance().startRecharge(startInfo, defaultService.getClientInHost(), userInfo, (Activity)getContext());
						return;
					}
				}
			}
			//open charge web page
			String url = RechargeManager.getPortalRechargeUrl("","");
			doOpenUrl(url, gameRunJson);
		}
	}

	@Override
	public void OnShareOfMenuClick() {
		if(mGamePlayer != null) {
			mGamePlayer.doShare();
		}
		
	}

	@Override
	public void OnOpenUrlOfMenuClick(String url) {
		// Passes the running game from the player instead of gameRunJson, though doOpenUrl uses
		// only the URL.
		doOpenUrl(url, mGamePlayer.getRunningGame());		
	}

	@Override
	public void OnCommunityOfMenuClick() {
		if(mGamePlayer != null) {
			mGamePlayer.openGameTopicCircle();
		}
	}

	@Override
	public void OnExitOfMenuClick() {
		if(mGamePlayer != null) {
			mGamePlayer.exit();
		}
	}

	@Override
	public void OnCreatShortcutOfMenuClick() {
		if(mGamePlayer != null && viewClient != null ) {
			GameInfo info = mGamePlayer.getGameInfo();
			if(info != null) {
				viewClient.doCreateGameShortcut(info.gameId, info.gameIconBitmap, info.gameName);
			}
		}
	}

	@Override
	public void OnOpenUsercenterOfMenuClick(String qbid, String nickname) {
		if(TextUtils.isEmpty(qbid)) {
			qbid = "";
		}
		
		if(!TextUtils.isEmpty(nickname)) {
			nickname = GameCommonUtils.encodeURL(nickname);
		}
		else {
			nickname = "";
		}
		String url = null;
		if(GameEnvUtils.getGameEnv() == 0) {
			url = GAME_USER_CENTER_URL;
		} 
		else {
			url = GAME_USER_CENTER_URL_TEST;
		}
		url = String.format(url, qbid,nickname);
		viewClient.doOpenUrl(url);
	}
	
	@Override
	public void OnMoreGameOfMenuClick(String url) {
		viewClient.doOpenUrl(url);
	}

	@Override
	public void OnMenuShow() {
		if(mGamePlayer != null) {
			mGamePlayer.onHoverMenuStateChanged(true);
		}
	}

	@Override
	public void OnMenuClose() {
		if(mGamePlayer != null) {
			mGamePlayer.onHoverMenuStateChanged(false);
		}
		
	}
	
    @Override
    public void doCloseGamePlayer(JSONObject runJson) {
        GamePlayerStatistics.getInstance().deRegister();
        viewClient.doCloseGamePlayer(runJson, loadingController == null || !loadingController.isShowing());
        swichScreenMode(0);
        clearInputMethodState(context);
        GameAccountManager.getInstance().removeOnLoginListener(menuController);
        menuController = null;
    }

	@Override
	public boolean doOpenUrl(String url, JSONObject json) {
		return viewClient.doOpenUrl(url);
	}
	
	/**
	 * Reads from gameRunJson, so the answer follows the last run JSON, not the pending request.
	 */
	public boolean isX5Engine() {
		return GameInformationParser.isX5Engine(gameRunJson);
	}

	public void doShare() {
		mGamePlayer.doShare();
	}

	public void exit() {
		mGamePlayer.exit();
	}

	public GameInfo getGameInfo() {
		return mGamePlayer.getGameInfo();
	}

	public IGamePlayerViewClient getGamePlayerViewClient() {
		return viewClient;
	}

	public IGamePlayerService getGamePlayerService() {
		return mGamePlayer.getGamePlayerService();
	}

	public JSONObject getRunningGame() {
		return mGamePlayer.getRunningGame();
	}

	public Object invokeMiscMethod(String methodName, Bundle bundle) {
		return mGamePlayer.invokeMiscMethod(methodName, bundle);
	}

	public void onHoverMenuStateChanged(boolean visible) {
		mGamePlayer.onHoverMenuStateChanged(visible);
	}

	public void openGameTopicCircle() {
		mGamePlayer.openGameTopicCircle();
	}

	public void pause() {
		mGamePlayer.pause();
	}

	public void resume() {
		// Reapplies the rotation for the current orientation before resuming the player.
		screenController.resumeRotate(context.getResources().getConfiguration().orientation);
		mGamePlayer.resume();
	}

	/**
	 * Ignores requests with no gameId. Result 1 from verifyNewRequest drops the menu, resets the
	 * player and shows the loading view again, 0 discards the request, and any other value
	 * continues without a reset. Each request that goes on is reported as a start and parsed.
	 */
	public void run(GameStartInfo runStartInfo) {
		// 检查gameId
		if (runStartInfo == null || TextUtils.isEmpty(runStartInfo.gameId)) {
			return;
		}

		// 检查状态，如果正在执行，则不进行任何操作拦截掉
		if (mGamePlayer != null && informationParser != null) {
			int verifyResult = informationParser.verifyNewRequest(runStartInfo.gameId);
			switch (verifyResult) {
			case 1:
				
				GameAccountManager.getInstance().removeOnLoginListener(menuController);
				menuController = null;
				GameAccountManager.getInstance().init();
				
				// 重设gameplayer 内部状态
				mGamePlayer.reset();

				initLoadingView();
				break;
			case 0:
				return;
			}
		}

		reportGameStart(runStartInfo);

		if (defaultService != null) {
			defaultService.onGameStart(runStartInfo);
		}

		// 解析游戏
		informationParser.parser(runStartInfo);

		// 请求进入，设置所有状态
		x5CustomData = runStartInfo.customData;
		channel = runStartInfo.ch;

	}

	public void setGamePlayerViewClient(IGamePlayerViewClient viewClient) {
		this.viewClient = viewClient;
	}

	public void setGamePlayerClientExtension(IGamePlayerClientExtension gamePlayerClientExtension) {
		mGamePlayer.setGamePlayerClientExtension(gamePlayerClientExtension);
	}

	public void setGamePlayerServiceClient(IGamePlayerDefaultServiceClient gamePlayerServerClient) {
		defaultService = new GamePlayerDefaultService(context, gamePlayerServerClient);
		mGamePlayer.setGamePlayerService(defaultService);
	}

	public void useLocalEngine(String engineVersion, String engineZipName) {
		mGamePlayer.useLocalEngine(engineVersion, engineZipName);
	}

	@Override
	public void onOrientationGet() {
		// Only landscape gives a landscape request; portrait and every other value, such as
		// unspecified, fall back to portrait.
		int orientation = informationParser.getOrientation();
		if(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			screenController.setRotateRequest(GamePlayerScreenController.ROTATE_PORTRAIT);
		}else if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			screenController.setRotateRequest(GamePlayerScreenController.ROTATE_LANDSCAPE);
		}else{			
			screenController.setRotateRequest(GamePlayerScreenController.ROTATE_PORTRAIT);
		}
		
	}

	/**
	 * Item 0 targets the user center, 3 community and 4 share; 2, 5 and unknown items send an
	 * empty target, and item 1 is never forwarded. Nothing is shown until the stage-8 menu exists.
	 */
	public void showPushMsg(ToastOnMenuInfo info) {
		String targetName = "";
		switch(info.menuItem) {
		case 0:{
			targetName = "usercenter";
			break;
		}
		case 1:{
			targetName = "";
			break;
		}
		case 2:{
			targetName = "";
			break;
		}
		case 3:{
			targetName = "community";
			break;
		}
		case 4:{
			targetName = "share";
			break;
		}
		case 5:{
			targetName = "";
			break;
		}
		default:
			break;
		}
		if(info.menuItem != 1 && menuController != null) {
			menuController.requestNewPushMsg(info.actionType, info.title, targetName, info.param);
		}
	}

	/**
	 * Filter type 2 excludes the listed games and type 1 allows only them. For example, type 1
	 * with list [a] rejects game b. With a qbid, the push needs auth info whose valid is not 1 and
	 * whose qbId matches. Any throwable, such as no game info yet, returns false; otherwise it is
	 * shown on the UI thread and true is returned.
	 */
	public boolean handlePushMsg(final ToastOnMenuInfo info) {
		boolean ret = false;
		try {
			String gameId = getGameInfo().gameId;
			if(info.filterType == 2) {
				
				if(info.gameIdList != null && info.gameIdList.contains(gameId)) {
					return ret;
				}
			}
			else if(info.filterType == 1) {
				if(info.gameIdList != null && ! info.gameIdList.contains(gameId)) {
					return ret;
				}
			}
			
			//qbid
			if(!TextUtils.isEmpty(info.qbid) && defaultService != null) {
				GameUserInfo userInfo = defaultService.getGameAuthInfo(gameId);
				if(userInfo == null || userInfo.valid == 1 || !info.qbid.equals(userInfo.qbId)) {
					return ret;
				}
			}
		}catch (Throwable t) {
			return ret;
		}
		
		ThreadUtils.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				showPushMsg(info);
			}
		});
		return true; 
	
	}
	
	
	
	@Override
	public void onScreenChanged(int screenMode, int lastMode) {
		if (lastMode == 0) {
			if (screenMode == GamePlayerScreenController.SCREEN_MODE_FULLSCREEN) {
				resume();
				hideMinimizeButton();
			}
		} else if (lastMode == 1) {
			if (screenMode == GamePlayerScreenController.SCREEN_MODE_FULLSCREEN) {
				resume();
				hideMinimizeButton();
			}
		} else if (lastMode == GamePlayerScreenController.SCREEN_MODE_FULLSCREEN) {
			if (screenMode == 0) {
				pause();
				showMinimizeButton();
			} else if (screenMode == 1) {
				pause();
				showMinimizeButton();
			}
		}
		
		updateSystemNavigationBar();

		if (mScreenChangedListener != null) {
			mScreenChangedListener.onScreenChanged(screenMode, lastMode);
		}
	}

	public void swichScreenMode(int mode) {
		screenController.swichScreenMode(mode);
	}

	public void sendResultToGame(int resultCode, JSONObject data) {
		// The game gets the code under "result" and the data, if any, as a JSON string under
		// "data", through its "onCustomResult" misc method.
		if (mGamePlayer != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("result", resultCode);
			if (data != null) {
				bundle.putString("data", data.toString());
			}
			mGamePlayer.invokeMiscMethod("onCustomResult", bundle);
		}
	}

	public void showMinimizeButton() {
		// Works only in env mode 1. The button is built lazily with id 1000, which onClick checks,
		// and a pending expand message is dropped so an earlier hide cannot expand it after this
		// minimize.
		if (runtimeEnv.getEnvMode() == 1) {
			if (mMinimizeBtn == null) {
				mMinimizeBtn = new GameMinimizeContainer(context, GameDeviceUtils.getDensity(), this, menuController);
				mMinimizeBtn.setId(1000);
			}
			handler.removeMessages(1);
			mMinimizeBtn.minmize();
		}
	}

	public void hideMinimizeButton() {
		if (runtimeEnv.getEnvMode() == 1) {
			// Removing the message first restarts the one-second delay when this is called
			// repeatedly.
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	@Override
	public void onClick(View v) {
		// With no listener, a click switches to screen mode 1; a listener instead gets the current
		// mode and decides.
		if (v.getId() == 1000) {
			if (mMinButtonClickListener == null) {
				swichScreenMode(1);
			} else {
				mMinButtonClickListener.onMinButtonClick(screenController.mScreenMode);
			}
		}
	}

	public void setMinButtonClickListener(IGamePlayerMinButtonClickListener listener) {
		mMinButtonClickListener = listener;
	}

	public void setScreenChangedListener(IGamePlayerScreenChangeListener listener) {
		mScreenChangedListener = listener;
	}

	@Override
	public void onMinimizeBtnShow() {
		if(menuController != null) {
			menuController.setVisibility(View.GONE);
		}
	}

	@Override
	public void onMinimizeBtnHide() {
		if(menuController != null) {
			menuController.setVisibility(View.VISIBLE);
		}
		// Nulling the button makes the next showMinimizeButton build a new one.
		mMinimizeBtn = null;
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus loss changes nothing; on regaining focus the bar state is reapplied and, at SDK 19
        // or later, a relayout is posted.
        if (hasFocus) {
            updateSystemNavigationBar();
            // 请求父视图重新布局
            if (GameDeviceUtils.getSdkVersion() >= 19) {
                handler.sendEmptyMessage(2);
            }
        }
    }
	
	public void updateSystemNavigationBar() {
        // Hides the bar only in fullscreen, otherwise clears the hiding flags.
        if (screenController.isFullScreen()) {
            hideSystemNavigationBar(this);
        } else {
            clearSystemVisibilityIfNeeded(this);
        }

    }
	
	public void hideSystemNavigationBar(View rootView) {
        // Immersive-sticky flags need SDK 19, so older devices keep the bar.
        if (GameDeviceUtils.getSdkVersion() >= 19 && rootView != null) {
            setSystemUiFlags(rootView, View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
	}
	private void setSystemUiFlags(View rootView, int flags) {
        // Any exception from setting the flags is swallowed.
        try {
            if (rootView != null) {
                rootView.setSystemUiVisibility(flags);
            }
        } catch (Exception e) {
        }
        
    }
	
    public void clearSystemVisibilityIfNeeded(View rootView) {
        // Resets the flags only when one of these five is set; a view with only IMMERSIVE_STICKY
        // is left as it is.
        if (Build.VERSION.SDK_INT >= 19 && rootView != null) {
            if (((View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN) & rootView.getSystemUiVisibility()) != 0) {
                setSystemUiFlags(rootView, 0);
            }
        }
    }
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Passes the new orientation to the screen controller, as resume does with the current
        // one.
        screenController.resumeRotate(newConfig.orientation);
    }
	
	@Override
	public void onInputMethodShow() {

	}

	@Override
	public void onInputMethodHide() {
		// Hides the navigation bar again once the keyboard closes, whatever the screen mode.
		hideSystemNavigationBar(this);
	}

    protected IGameMileStoneListener mMileStoneListener;
    
    public void setMileStoneListener(IGameMileStoneListener listener){
    	mMileStoneListener = listener;
    }

	private void postEngineInfo() {
		// Runs on the statistics worker thread, so the listener is called there; only a JSONObject
		// result is delivered, as milestone type 0.
		Runnable reportInfoTask = new Runnable() {
			@Override
			public void run() {
				if (mGamePlayer != null && mMileStoneListener !=null) {
					Object info = mGamePlayer.invokeMiscMethod("x5gameframework_getEngineInfo", null);
					if (info!=null && info instanceof JSONObject) {
						mMileStoneListener.onMileStoneHappen(0, info);
					}
				}
			}
		};
		GamePlayerStatAsyncWorkThread.getInstance().post(reportInfoTask);
	}

	@Override
	public void onMileStoneHappen(int mileStoneType, Object msg) {
		// Type 0 with a JSONObject attaches the engine info to the crash message for the current
		// gameRunJson; other types are ignored.
		if (mileStoneType == 0) {
			if (msg instanceof JSONObject) {
				GameEnvUtils.setGameCrashMessage(gameRunJson, (JSONObject) msg);
			}
		}
	}

	private String getStartStep() {
		// Returns "" when there is no player or the misc method does not return a String.
		if (mGamePlayer != null) {
			Object ret = mGamePlayer.invokeMiscMethod("x5gameframework_getStartStep", null);
			if (ret != null && ret instanceof String) {
				return (String) ret;
			}
		}
		return "";
	}

	private String getPluginVersion() {
		// Returns "" when there is no player or the misc method does not return a String.
		if (mGamePlayer != null) {
			Object ret = mGamePlayer.invokeMiscMethod("x5gameframework_getPluginVersion", null);
			if (ret != null && ret instanceof String) {
				return (String) ret;
			}
		}
		return "";
	}
	
	/**
	 * Maps prepare stages to reported phases: 1 gives phase 2 with progress 0, 2 gives phase 1,
	 * and 7 gives phase 3, each with the progress. Other values keep the previous phase.
	 */
	private void updateGamePhase(int stage, int progress) {
		switch (stage) {
		case 1:
			this.startPhase = 2;
			this.startProgress = 0;
			break;
		case 2:
			this.startPhase = 1;
			this.startProgress = progress;
			break;
		case 7:
			this.startPhase = 3;
			this.startProgress = progress;
			break;
		case 3:
		case 4:
		case 5:			
		case 6:
		case 8:
		default:
			break;
		}
	}
	
	private String buildExpandInfo(String oldExpand, String stepStatus, int progress, String pluginInfo) {
		// Entries are added in a fixed order with comma separators, and empty or non-positive ones
		// are skipped. For example, ("", "s3", 40, "p") gives
		// "stepStatus:s3,progress:40,pluginVersion:p", and ("", "", -1, "") gives "".
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(oldExpand)) {
			sb.append("oldExpand:" + oldExpand);
		}

		if (!TextUtils.isEmpty(stepStatus)) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("stepStatus:" + stepStatus);
		}

		if (progress > 0) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("progress:" + progress);
		}
		
		if (!TextUtils.isEmpty(pluginInfo)) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("pluginVersion:" + pluginInfo);
		}
		
		return sb.toString();
	}
	
	 private void clearInputMethodState(Context context) {
	        // Calls windowDismissed through reflection with this Activity's window token, then
	        // nulls any of three InputMethodManager fields that point at a view from this context.
	        // Each step catches its own throwable, so a missing method or field does not stop the
	        // rest.
	        if (context != null) {
	            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	            if (imm != null) {
	               try {
	                    Class imm_clazz = imm.getClass();
	                    Method clear_method = imm_clazz.getMethod("windowDismissed", new Class[] { IBinder.class });
	                    clear_method.invoke(imm, ((Activity) this.context).getWindow().getDecorView().getWindowToken());
	                } catch (Throwable t) {                    
	                }            	
	                String[] imm_fields = new String[] {"mCurRootView", "mServedView", "mNextServedView"};
	                for (String item: imm_fields) {
	                    try {
	                        Class imm_clazz = imm.getClass();
	                        Field item_field = imm_clazz.getDeclaredField(item);
	                        if (!item_field.isAccessible()) {
	                            item_field.setAccessible(true);
	                        }
	                        Object obj_get = item_field.get(imm);
	                        if (obj_get != null && obj_get instanceof View) {
	                            View obj_view = (View) obj_get;
	                            // Only views whose context is this one are cleared; references to
	                            // other windows stay.
	                            if (obj_view.getContext() == context) {
	                                item_field.set(imm, null);
	                            }
	                        }
	                    } catch (Throwable t) {
	                    }
	                }
	            }
	        }
	    }

}
