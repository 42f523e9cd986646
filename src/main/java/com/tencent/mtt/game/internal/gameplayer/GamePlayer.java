/*
 * Drives one game session from a JSON launch configuration to a running engine view and back. run
 * parses the configuration into mGameInfo and asks the engine manager to load the named engine.
 * The manager then reports preparation, download and install stages through the listener
 * callbacks, and most of them are forwarded to the client as numbered stages by
 * notifyGamePlayerClient. On install success the engine instance passes through the main-looper
 * handler to initGameEngine, which wires the proxy, initialises the engine and attaches its view.
 * onStop, reset and exit release the engine and clear the session so run can parse a new
 * configuration.
 */
package com.tencent.mtt.game.internal.gameplayer;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.thread.GameHanderThreadBase;
import com.tencent.mtt.game.base.thread.GamePlayerAsyncWorkThread;
import com.tencent.mtt.game.base.utils.GameFileUtils;
import com.tencent.mtt.game.export.IGamePlayer;
import com.tencent.mtt.game.export.IGamePlayerClient;
import com.tencent.mtt.game.export.IGamePlayerClientExtension;
import com.tencent.mtt.game.export.IGamePlayerService;
import com.tencent.mtt.game.export.utils.GameUtils;
import com.tencent.mtt.game.export.utils.info.GameInfo;
import com.tencent.mtt.game.internal.gameplayer.gameengine.GamePlayerEngineDownloader;
import com.tencent.mtt.game.internal.gameplayer.gameengine.GamePlayerEngineManager;
import com.tencent.mtt.game.internal.gameplayer.gameengine.IGamePlayerEngineLoadListener;
import com.tencent.mtt.game.internal.gameplayer.gameengine.sandbox.SandboxManager;
import com.tencent.mtt.game.internal.gameplayer.gamepay.GamePlayerPayProxy;
import com.tencent.mtt.game.internal.gameplayer.login.GamePlayerLoginProxy;
import com.tencent.mtt.game.internal.gameplayer.share.GamePlayerShareProxy;
import com.tencent.mtt.game.internal.gameplayer.stat.GameRunningStat;
import com.tencent.mtt.game.internal.gameplayer.utils.GameInternalUtils;
import com.tencent.mtt.game.internal.gameplayer.view.menu.GameTopicCircle;
import com.tencent.smtt.gameengine.IGameEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the engine manager's load listener and as the callback for its own main-looper
 * handler, so engine setup and client notifications end up on the main thread.
 */
public class GamePlayer implements Handler.Callback, IGamePlayer, IGamePlayerClient.GameEngineLoaderDelegate,
		IGamePlayerEngineLoadListener {

	// 加载模式
	private int loadMode = 0;

	/**
	 * Session state for the current game. onStop replaces it with a fresh instance, so any
	 * reference held from an earlier session goes stale.
	 */
	public GameInfo mGameInfo = new GameInfo();

	/**
	 * Created on the first successful parse and reused afterwards, with only the engine name
	 * updated. Its jar and so paths are set in onInstallSuccess before the engine is initialised.
	 */
	private GameEngineProxy engineProxy;

	// gamePlayer是否处于暂停状态
	private boolean paused;

	/**
	 * Null until message 100 delivers the installed engine, and set back to null in onStop. retry,
	 * pause and invokeMiscMethod use null to mean the engine is not loaded yet.
	 */
	private IGameEngine gameEngine;

	// 是否成功解析过游戏配置
	private boolean configLoaded;

	// 上下文
	private Context context;

	// GamePlayerClient，用于接收开放平台接口通知与响应
	IGamePlayerClient client;

	// gamePlayer服务接口
	private IGamePlayerService gamePlayerService;

	// 游戏view
	private View gameView;

	// 登陆代理
	private GamePlayerLoginProxy loginProxy;

	// 分享代理
	private GamePlayerShareProxy shareProxy;

	// 支付代理
	private GamePlayerPayProxy payProxy;

	// GamePlayer准备阶段的开始步骤
	public ArrayList<Integer> mGameStartStep = new ArrayList<Integer>();

	// 游戏运行的时长统计
	GameRunningStat runningStat;

	/**
	 * Set by onPrepair and again by onInstallSuccess. It feeds getPluginVersion and
	 * buildEngineInfo, which fall back to an empty string and null while it is unset.
	 */
	private GameEngineInfo engineInfo;

	/**
	 * 作用于GamePlayer的扩展，用来提供除client之外的功能,默认为空，按需使用
	 */
	private IGamePlayerClientExtension clientExtension = null;

	public GamePlayer(Context context, IGamePlayerClient client) {
		this.context = context;
		this.client = client;
		runningStat = new GameRunningStat();
	}

	/**
	 * Bound to the main looper with this class as callback. Both handleMessage and notifications
	 * posted from worker threads run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper(), this);

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Only onInstallSuccess sends this code, with the installed engine as obj. The method
		// returns true for every code, handled or not.
		case 100: {
			gameEngine = (IGameEngine) msg.obj;
			initGameEngine();
			break;
		}
		}
		return true;
	}

	public void dispatchMessage(int what, Object obj) {
		Message msg = handler.obtainMessage(what);
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	private void initGameEngine() {
		boolean bError = false;
		Throwable error = null;
		runningStat.startGameEngine();// 启动游戏引擎
		try {
			// The runtime proxy is set before game_engine_init so the engine can call back into it
			// during initialisation.
			this.gameEngine.game_engine_set_runtime_proxy(engineProxy);
			this.gameEngine.game_engine_init(mGameInfo.gameRunJsonStr);
			gameView = this.gameEngine.game_engine_get_view();
		} catch (Throwable e) {
			bError = true;
			error = e;
		}
		if (!bError) {
			if (gameView != null) {
				// 通知外部game_view加载成功
				client.doAttachGameView(gameView, getRunningGame());
			} else {
				// Initialisation can succeed but return no view. This is reported as stage -6, the
				// same as a thrown error, and configLoaded is cleared so a later run parses the
				// configuration again.
				notifyGamePlayerClient(-6, 0, mGameInfo.gameName, "mView is null");
				configLoaded = false;
			}
		} else {
			String errorMsg = GameInternalUtils.getErrorString(error);
			if (!TextUtils.isEmpty(errorMsg)) {
				// Newlines are flattened to spaces and the text is URL-encoded before it reaches
				// the client and the stats. If utf-8 encoding throws, the flattened text is sent
				// unencoded.
				errorMsg = errorMsg.replace("\n", " ");
				try {
					errorMsg = URLEncoder.encode(errorMsg, "utf-8");
				} catch (UnsupportedEncodingException e) {
				}
			}

			notifyGamePlayerClient(-6, 0, mGameInfo.gameName, errorMsg);
			configLoaded = false;
		}
	}

	/**
	 * The order matters. Downloads stop first, the engine gets pause then stop, and failures there
	 * are swallowed. The view is detached while mGameInfo still holds the old run JSON, and only
	 * then is mGameInfo replaced.
	 */
	public void onStop() {
		// 释放相关资源
		stopDownload();
		if (gameEngine != null) {
			try {
				gameEngine.game_engine_onPause();
				gameEngine.game_engine_onStop();
			} catch (Exception e) {
			}
			gameEngine = null;
		}
		SandboxManager.unhook();
		client.doDetachGameView(gameView, getRunningGame());
		configLoaded = false;
		gamePlayerService = null;
		gameView = null;
		mGameInfo = new GameInfo();
	}

	/**
	 * This is a blocking network call that fills gameIconBitmap. showGameView runs it on the async
	 * worker thread, not the main thread.
	 */
	void downloadGameIcon() {
		String gameIconUrl = mGameInfo.gameIconUrl;
		if (TextUtils.isEmpty(gameIconUrl)) {
			return;
		}
		mGameInfo.gameIconBitmap = GameUtils.downloadIconSync(context, gameIconUrl);
	}

	/**
	 * 运行游戏
	 */
	@Override
	public void run(JSONObject json) {
		// Once a configuration has parsed, later run calls do nothing until onStop or a failed
		// engine init clears configLoaded.
		if (!configLoaded) {
			// do/while(false) runs the body exactly once; a parse error breaks out before the engine loads.
			do {
				try {
					// getString throws when engineName, gameName, gameIconUrl or gameUrl is
					// missing. The catch then reports stage -2 and breaks out. configLoaded is set
					// only after all four are read, so it stays false.
					mGameInfo.gameEngineName = json.getString("engineName");
					mGameInfo.gameId = json.optString("gameId");
					mGameInfo.gameSchemeUrl = "http://game.html5.qq.com/h5Detail.html?gameId="
							+ mGameInfo.gameId;
					String gameEngineName = mGameInfo.gameEngineName;
					// Both version names share one local-engine entry. For example, "cocos-v3" is
					// looked up as "cocos" in localEngineUrls, but the proxy and the engine
					// manager still receive "cocos-v3".
					if ("cocos-v2".equals(gameEngineName) || "cocos-v3".equals(gameEngineName)) {
						gameEngineName = "cocos";
					}
					boolean localUrlExists = false;
					String localUrl = null;
					if (GameEngineInfo.localEngineUrls != null && GameEngineInfo.localEngineUrls.containsKey(gameEngineName)) {
						localUrl = GameEngineInfo.localEngineUrls.get(gameEngineName);
						// A mapping that is present but null or empty counts as no local URL.
						localUrlExists = localUrl == null ? false : localUrl.length() > 0;
					}

					// localDebug takes priority and gives mode 1. A configured local URL gives
					// mode 2. If neither applies, loadMode keeps its current value.
					if (json.optBoolean("localDebug")) {
						loadMode = 1;
					} else if (localUrlExists) {//开发者配置了localPath的时候，优先使用开发者配置的
						loadMode = 2;
					}

					String gameOrientation = json.optString("orientation");
					// Only "portrait" and "landscape" change screenOrientation. A missing or other
					// value leaves the GameInfo default in place.
					if (gameOrientation.equals("portrait")) {
						mGameInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					} else if (gameOrientation.equals("landscape")) {
						mGameInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					}
					mGameInfo.gameName = json.getString("gameName");
					mGameInfo.gameIconUrl = json.getString("gameIconUrl");
					mGameInfo.gameUrl = json.getString("gameUrl");
					mGameInfo.runUrl = json.optString("runUrl");
					configLoaded = true;
					mGameInfo.gameRunJsonStr = json.toString();
					mGameInfo.gameRunJson = json;
				} catch (JSONException ee) {
					notifyGamePlayerClient(-2, 0, mGameInfo.gameName, ee.getMessage());
					break;
				}

				if (engineProxy == null) {
					engineProxy = new GameEngineProxy(this,context, mGameInfo.gameEngineName);
				} else {
					engineProxy.setGameEngineName(mGameInfo.gameEngineName);
				}
				// This return ends run after a successful parse. The engine manager reports
				// progress through the listener callbacks below.
				GamePlayerEngineManager.getInstance().startLoadGameEngine(context, mGameInfo.gameEngineName, this,
						loadMode);
				return;
			} while (false);
		}
	}

	@Override
	public void reset() {
		onStop();
	}

	@Override
	public void exit() {
		// 启动exitGame方法后，不再统计运行时长
		runningStat.exit();
		mGameInfo.gameRunningTime = runningStat.getGameRunningTime();

		GameRunningStat.gameRunningTimeStat(context, mGameInfo.gameRunningTime, runningStat);
		// The client is told about the close before onStop, because onStop resets mGameInfo and
		// getRunningGame would then return the empty configuration.
		client.doCloseGamePlayer(getRunningGame());
		onStop();// 释放资源
	}

	/**
	 * 获取当前运行游戏的配置
	 */
	@Override
	public JSONObject getRunningGame() {
		// Between onStop and the next successful run, this returns the run JSON of a fresh
		// GameInfo, not the previous game's.
		return mGameInfo == null ? null : mGameInfo.gameRunJson;
	}

	/**
	 * 通知游戏悬浮球隐藏或者出现事件
	 */
	@Override
	public void onHoverMenuStateChanged(boolean hoverMenuShow) {
		try {
			JSONObject msgObj = new JSONObject();
			if (hoverMenuShow) {
				msgObj.put("type", "hover_menu_show");
			} else {
				msgObj.put("type", "hover_menu_hide");
			}
			if (gameEngine != null) {
				// Before the engine loads, the hover state is dropped and never replayed later.
				gameEngine.game_engine_send_msg(msgObj);
			}
		} catch (JSONException e) {
		}
	}

	public void setGamePlayerClient(IGamePlayerClient client) {
		this.client = client;
	}

	public IGamePlayerClient getGamePlayerClient() {
		return client;
	}

	@Override
	public GameInfo getGameInfo() {
		return mGameInfo;
	}

	/** 引擎生命周期回调 */
	@Override
	public void pause() {
		if (gameEngine != null) {
			gameEngine.game_engine_onPause();
		}
		paused = true;
		runningStat.pause();
	}

	@Override
	public void resume() {
		if (gameEngine != null) {
			// The engine gets onResume only after a pause. Calling resume without a prior pause
			// only updates the flag and the stats.
			if (paused) {
				gameEngine.game_engine_onResume();
			}
		}
		paused = false;
		runningStat.resume();
	}

	/**
	 * 获取支付代理
	 */
	public GamePlayerPayProxy getPayProxy() {
		return payProxy;
	}

	/**
	 * 获取分享代理
	 */
	public GamePlayerShareProxy getShareProxy() {
		return shareProxy;
	}

	/**
	 * 获取登陆代理
	 */
	public GamePlayerLoginProxy getLoginProxy() {
		return loginProxy;
	}

	public void showGameView() {
		notifyGamePlayerClient(8, 0, mGameInfo.gameName, "");
		GamePlayerAsyncWorkThread.getInstance().post(new Runnable() {

			@Override
			public void run() {
				downloadGameIcon();
			}
		});
	}

	public void showNetworkErrForLoadingGame() {
		notifyGamePlayerClient(-2, 0, mGameInfo.gameName, "");
	}

	public void showLoadingViewForRuntimeLoadGame(int progress) {
		if (gameView != null) {
			// Runtime loading progress is reported as stage 7 only once the engine view exists.
			// Before that the call is ignored.
			notifyGamePlayerClient(7, progress, mGameInfo.gameName, "");
		}
	}

	@Override
	public void openGameTopicCircle() {
		// With no community URL, the shared topic-circle singleton is pointed at this player and
		// game id and fetches its config. Otherwise the client opens the URL directly.
		if (TextUtils.isEmpty(mGameInfo.gameCommunityUrl)) {
			GameTopicCircle.getInstance().setGamePlayer(this);
			GameTopicCircle.getInstance().setGameId(mGameInfo.gameId);
			GameTopicCircle.getInstance().getCircleConfig();
		} else if (client != null) {
			client.doOpenUrl(mGameInfo.gameCommunityUrl, getRunningGame());
		}
	}

	@Override
	public void doShare() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("title", mGameInfo.gameName);
			jsonObject.put("description", "我正在玩" + mGameInfo.gameName + "快来和我一块玩吧!");
			jsonObject.put("img_title", mGameInfo.gameName);
			jsonObject.put("img_url", mGameInfo.gameIconUrl);
			jsonObject.put("url", mGameInfo.gameUrl);
			jsonObject.put("from_where", 18);
			jsonObject.put("type", 0);
		} catch (JSONException e) {
		}
		// shareProxy is created by setGamePlayerService, so that must be called before doShare.
		shareProxy.share(jsonObject.toString(), null, mGameInfo);
	}

	@Override
	public IGamePlayerService getGamePlayerService() {
		return gamePlayerService;
	}

	@Override
	public void setGamePlayerService(IGamePlayerService gamePlayerService) {
		this.gamePlayerService = gamePlayerService;
		// Each call builds fresh login, share and pay proxies around the new service and replaces
		// the ones from earlier calls.
		loginProxy = new GamePlayerLoginProxy(this.gamePlayerService);
		shareProxy = new GamePlayerShareProxy(this);
		payProxy = new GamePlayerPayProxy(this.gamePlayerService);
	}

	@Override
	public void useLocalEngine(String engineName, String url) {
		GameEngineInfo.configLocalEngine(engineName, url);
	}

	/**
	 * 引擎准备阶段
	 * 
	 * @param engineInfo
	 */
	@Override
	public void onPrepair(GameEngineInfo engineInfo) {
		this.engineInfo = engineInfo;
		notifyGamePlayerClient(1, 0, engineInfo.getGameEngineShowName(), "");
	}

	/**
	 * 引擎下载开始阶段
	 * 
	 * @param engineInfo
	 */
	@Override
	public void onDownloadStart(GameEngineInfo engineInfo) {
		notifyGamePlayerClient(2, (int) engineInfo.getTotalSize(),
				engineInfo.getGameEngineShowName(), "");
	}

	/**
	 * 下载中进度回调
	 * 
	 * @param engineInfo
	 * @param progress
	 */
	@Override
	public void onDownloadProgress(GameEngineInfo engineInfo, int progress) {
		notifyGamePlayerClient(3, progress,
				engineInfo.getGameEngineShowName(), "");
	}

	/**
	 * 下载失败阶段
	 * 
	 * @param engineInfo
	 * @param error
	 */
	@Override
	public void onDownloadFail(GameEngineInfo engineInfo, int error, int progress) {
		// Error 0 reports nothing. For a full disk, stage -3 carries the free data space as its
		// message. Any other code falls through the default label into the cancel case and reports
		// stage -1, with "canceled" as the message only when the download was actually cancelled.
		switch (error) {
		case 0:
			break;
		case GamePlayerEngineDownloader.ERROR_NO_SPACE: {
			notifyGamePlayerClient(-3, progress,
					engineInfo.getGameEngineShowName(), String.valueOf(GameFileUtils.getDataFreeSpace(context)));
		}
			break;
		default:
		case GamePlayerEngineDownloader.ERROR_CANCELED: {
			if (error == GamePlayerEngineDownloader.ERROR_CANCELED) {
				notifyGamePlayerClient(-1, progress,
						engineInfo.getGameEngineShowName(), "canceled");
			} else {
				notifyGamePlayerClient(-1, progress,
						engineInfo.getGameEngineShowName(), "");
			}
		}
			break;
		}
	}

	@Override
	public void onDownloadStop(GameEngineInfo engineInfo) {
	}

	@Override
	public void onDownloadSuccess(GameEngineInfo engineInfo) {
	}

	/**
	 * 安装阶段
	 * 
	 * @param engineInfo
	 */
	@Override
	public void onInstallStart(GameEngineInfo engineInfo) {
		notifyGamePlayerClient(4, 0, engineInfo.getGameEngineShowName(), "");
	}

	/**
	 * 安装失败
	 * 
	 * @param engineInfo
	 */
	@Override
	public void onInstallFail(GameEngineInfo engineInfo, int error) {
		notifyGamePlayerClient(-5, 0, engineInfo.getGameEngineShowName(), "");
	}

	/**
	 * 安装成功
	 * 
	 * @param engineInfo
	 */
	@Override
	public void onInstallSuccess(GameEngineInfo engineInfo, IGameEngine outGameEngine) {
		this.engineInfo = engineInfo;
		engineProxy.setJarSoPath(engineInfo.getJarPath(),
				engineInfo.getSoPath());
		// Engine initialisation is handed to the main-looper handler, so that stage 5 below reaches
		// the screen first; initGameEngine then runs on the main thread.
		dispatchMessage(100, outGameEngine);
		notifyGamePlayerClient(5, 0, engineInfo.getGameEngineShowName(), "");
	}
	/**
	 * 向GamePlayerClient发送状态通知
	 * 
	 * @param stage
	 *            状态
	 * @param progress
	 *            进度
	 * @param msg
	 *            描述信息
	 */
	public void notifyGamePlayerClient(final int stage, final int progress, final String gameName, final String msg) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				// A stage is appended to the step history only when it differs from the last
				// entry. For example, stages 1, 2, 3, 3, 3, 4 record as [1, 2, 3, 4], while each
				// call still notifies the client and the stats.
				int last = mGameStartStep.size();
				if (last <= 0) {
					mGameStartStep.add(stage);
				} else {
					Integer value = mGameStartStep.get(last - 1);
					if (value != null && value != stage) {
						mGameStartStep.add(stage);
					}
				}
				client.onGamePrepareProgress(stage, progress, gameName, GamePlayer.this, getRunningGame());
				// 游戏启动统计
				runningStat.statResourceLoad(stage, progress, msg,
						GameRunningStat.getGamePlayerStepStatus(mGameStartStep), 
						getPluginVersion(), mGameInfo !=null ?mGameInfo.gameEngineName:"");
			}
		};
		// Work runs inline on the main thread and is posted otherwise, so mGameStartStep and
		// client callbacks are always touched on the main thread.
		if (GameHanderThreadBase.isMainThread()) {
			r.run();
		} else {
			handler.post(r);
		}
	}

	/**
	 * 重试
	 */
	@Override
	public void retry() {
		// With no engine yet, retry restarts the engine load with the current name and loadMode.
		// With an engine, it asks the running game to reload.
		if (gameEngine == null) {
			// 引擎尚未加载成功时重新加载引擎
			resumeDownload();
		} else {
			try {
				JSONObject msgObj = new JSONObject();
				msgObj.put("type", "reload_game");
				gameEngine.game_engine_send_msg(msgObj);
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * 停止游戏引擎下载
	 */
	public void stopDownload() {
		// stopDownload and pauseDownload both stop the load for the current engine name. onStop
		// calls this method before it resets mGameInfo.
		GamePlayerEngineManager.getInstance().stopLoadGameEngine(mGameInfo.gameEngineName);
	}

	/**
	 * 暂停引擎下载
	 */
	@Override
	public void pauseDownload() {
		GamePlayerEngineManager.getInstance().stopLoadGameEngine(mGameInfo.gameEngineName);
	}

	/**
	 * 恢复引擎下载
	 */
	public void resumeDownload() {
		GamePlayerEngineManager.getInstance().startLoadGameEngine(context, mGameInfo.gameEngineName, this, loadMode);
	}

	/**
	 * 添加GamePlayerClient扩展
	 * 
	 * @param extension
	 */
	@Override
	public void setGamePlayerClientExtension(IGamePlayerClientExtension extension) {
		clientExtension = extension;
	}

	/**
	 * 获取GamePlayerClient扩展
	 * 
	 * @return 扩展接口
	 */
	public IGamePlayerClientExtension getGamePlayerClientExtension() {
		return clientExtension;
	}

	/**
	 * 处理杂项方法调用，未识别的方法交给游戏引擎
	 */
	@Override
	public Object invokeMiscMethod(String method_name, Bundle bundle) {
		Object result = null;
		// The four x5gameframework names are answered locally. Any other name goes to the engine,
		// and the result is null when there is no engine or the engine throws.
		if ("x5gameframework_getEngineInfo".equals(method_name)) {
			result = buildEngineInfo();
		} else if ("x5gameframework_setQua".equals(method_name)) {

		} else if ("x5gameframework_getStartStep".equals(method_name)) {
			result = GameRunningStat.getGamePlayerStepStatus(mGameStartStep);
		} else if ("x5gameframework_getPluginVersion".equals(method_name)) {
			result = getPluginVersion();
		} else {
			try {
				if (gameEngine != null) {
					result = gameEngine.game_engine_invoke_method(method_name, bundle);
				}
			} catch (Throwable e) {
			}
		}
		return result;
	}

	@Override
	public boolean shouldWaitBeforeDownload(GamePlayerEngineDownloader.GameEngineDownloadInfo downloadInfo,
			ValueCallback<Boolean> callback) {
		// The extension is consulted only for a positive download size and a type other than
		// TYPE_OTHER. Returning true tells the caller to wait for the callback. For example, a
		// size of 0 returns false without asking.
		if (clientExtension != null && downloadInfo != null && downloadInfo.mDownloadSize > 0
				&& downloadInfo.mDownloadType != GamePlayerEngineDownloader.GameEngineDownloadInfo.TYPE_OTHER) {
			clientExtension.onNeedDownloadEngine(downloadInfo.mDownloadSize,
					downloadInfo.mDownloadType == GamePlayerEngineDownloader.GameEngineDownloadInfo.TYPE_UPDATE
							|| downloadInfo.mDownloadType == 3, this, callback);
			return true;
		}
		return false;
	}

	private JSONObject buildEngineInfo() {
		try {
			if (engineInfo != null) {
				JSONObject obj = new JSONObject();
				String jarPath = engineInfo.getJarPath();
				String soPath = engineInfo.getSoPath();
				Properties jarProperties = GameInternalUtils.getPluginProperty(jarPath, engineInfo.mName);
				if (jarProperties != null) {
					// The jar plugin's properties become top-level keys. The so plugin's
					// properties are nested under SoPluginInfo, and only when soPath is non-empty
					// and differs from jarPath, ignoring case.
					for (Map.Entry<Object, Object> entry : jarProperties.entrySet()) {
						obj.put((String) entry.getKey(), (String) entry.getValue());
					}
				}
				if (!TextUtils.isEmpty(soPath) && !soPath.equalsIgnoreCase(jarPath)) {
					Properties soProperties = GameInternalUtils.getPluginProperty(soPath, engineInfo.mName);
					if (soProperties != null) {
						JSONObject soObj = new JSONObject();
						for (Map.Entry<Object, Object> entry : soProperties.entrySet()) {
							soObj.put((String) entry.getKey(), (String) entry.getValue());
						}
						obj.put("SoPluginInfo", soObj);
					}
				}
				return obj;
			}
		} catch (Exception e) {
		}
		// Returns null when engineInfo is unset or when reading or converting the properties
		// throws.
		return null;
	}

	public String getPluginVersion() {
		return engineInfo != null ? engineInfo.mPluginVersion : "";
	}
}
