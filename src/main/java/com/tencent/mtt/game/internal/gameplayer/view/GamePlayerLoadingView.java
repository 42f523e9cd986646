/*
 * Builds a full-screen white loading screen for a game player: three logo images placed at offsets
 * proportional to the screen, and below them a text row. The row shows either a loading status
 * with a percentage and a pause/continue link, or an error message with a retry-style link. A
 * controller drives it through setLoadingText, setErrorText, setTips and setBaseStatus. The first
 * two switch the base status when it differs, and each text row removes the other before
 * attaching, so one is shown at a time. A GamePlayerProgressCalculator, whose stage and pause
 * state follow these calls, reports overall progress back through onProgressUpdate. Layout values
 * are reset and recomputed from scratch on size or configuration changes, because computeLayout
 * converts ratios to pixels in place.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mtt.game.base.utils.GameApnUtils;
import com.tencent.mtt.game.base.utils.GameDeviceUtils;
import com.tencent.mtt.game.base.utils.GameResUtils;
import com.tencent.mtt.game.internal.gameplayer.utils.ThreadUtils;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerLoadingController.ErrorType;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerLoadingController.LoadingType;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerLoadingController.ViewType;
import com.tencent.mtt.game.internal.gameplayer.view.menu.ViewCompat;

/**
 * QB-Game加载界面View
 */
public class GamePlayerLoadingView extends GamePlayerLoadingViewBase implements View.OnClickListener, GamePlayerProgressCalculator.IGamePlayerProgressCalculatorListener {
    public static String TAG = GamePlayerLoadingView.class.getSimpleName();

    /**
     * Resource strings are read once per instance at construction. PLUGIN_DOWNLOADING_TEXT is used
     * as a template: setLoadingText replaces "$" with the plugin name and "@" with the download
     * size.
     */
    protected final String PLUGIN_IMFORMATION_PARSE_TEXT = GameResUtils.getString("game_player_imformation_parse");
    protected final String PLUGIN_INSTALLING_TEXT = GameResUtils.getString("game_player_plugin_installing");
    protected final String PLUGIN_DOWNLOADING_TEXT = GameResUtils.getString("game_player_plugin_downloading");
    protected final String PLUGIN_LOADING_RETRY_TEXT = GameResUtils.getString("game_player_plugin_loading_retry");
    protected final String PLUGIN_LOADING_PAUSE_TEXT = GameResUtils.getString("game_player_plugin_loading_pause");
    protected final String PLUGIN_LOADING_CONTINUE_TEXT = GameResUtils.getString("game_player_plugin_loading_continue");
    protected final String PLUGIN_LOADING_CLICK_TEXT = GameResUtils.getString("game_player_plugin_loading_click");
    protected final String RUNTIME_GAME_LOADING_TEXT = GameResUtils.getString("game_player_runtime_game_loading");
    protected final String RUNTIME_GAME_INIT_TEXT = GameResUtils.getString("game_player_runtime_game_init");
    protected final String RUNTIME_GAME_LOADING_RETRY_TEXT = GameResUtils.getString("game_player_runtime_game_loading_retry");
    protected final String SPACE_NOT_ENOUGHT_TEXT = GameResUtils.getString("game_player_space_not_enough");
    protected final String PLUGIN_LOADING_ERROR_TEXT = GameResUtils.getString("game_player_plugin_loading_error");
    /**
     * Static, so it is shared by every instance and overwritten by each constructor; textSize is
     * derived from it.
     */
    protected static float mDensity;
    private Context context;

    // /////////////////View区域///////////////////
    private volatile int screenWidth;
    /**
     * Starts from GameDeviceUtils and is replaced by the view's own size in onSizeChanged.
     * computeLayout compares width and height to choose its portrait or landscape branch.
     */
    private volatile int screenHeight;
    private float logoY = 0;
    private float logoX = 0;
    /**
     * Each layout field has two meanings. Before computeLayout, widths are fractions of a screen
     * side and heights are sizes on a 1080-unit scale; after it, all are pixels.
     * resetLayoutDefaults must restore the first form before every recompute, or the fractions
     * would be multiplied twice.
     */
    private float logoWidth = 0.15555556f;
    private float logoHeight = 0;

    private float loadingLogoX = 0;
    private float loadingLogoY = 0;
    private float loadingLogoWidth = 0.39444444f;
    /**
     * Height on a 1080-unit scale: on a 1080-wide portrait screen it stays 67 px; on a 720-wide
     * one it becomes 67 / 1080 * 720, about 44.7 px.
     */
    private float loadingLogoHeight =  67;

    private float sloganX = 0;
    private float sloganY = 0;
    private float sloganWidth = 0.51296294f;
    private float sloganHeight =  54;


    /**
     * Top margin in pixels shared by whichever text row is attached; set by computeLayout from the
     * screen height.
     */
    private float textTopMargin = 0;
    private float textSize = 0;

    private ImageView logoView;
    private ImageView loadingLogoView;
    private ImageView sloganView;

    // ///////////////////////动画区域////////////////////////////////////////
    private long startTime;

    /**
     * 网络是否是非wifi网络
     */
    protected boolean mIs3GModel;

    /**
     * 进度计算器
     */
    protected GamePlayerProgressCalculator mCalculator;

    /**
     * 当前状态进度
     */
    protected int mCurrentStatusProgress;

    /**
     * Overall percentage from the calculator. updateLoadingText shows it unless it is -1, then
     * falls back to mCurrentStatusProgress. Both start at 0, so a percentage appears from the
     * first text update.
     */
    protected int mTotalProgress;
    /**
     * 状态文案String
     */
    protected String mStatusText;

    /**
     * When non-empty this replaces mStatusText in the loading line; setTips only stores it while
     * the base status is GAME_LOADING.
     */
    protected String mTipsText;
    /**
     * 前一个Loading状态类别
     */
    protected LoadingType mLoadingStatusPre = LoadingType.NONE;

    /**
     * 当前Loading状态类别
     */
    protected LoadingType mLoadingStatus = LoadingType.NONE;

    /**
     * GamePlayer当前状态
     */
    protected ViewType mBaseStatus = ViewType.NONE;

    /**
     * 错误类别
     */
    protected ErrorType mErrorType = ErrorType.NONE;

    /**
     * 进度信息构造器
     */
    protected StringBuilder mLoadingTextBuilder = new StringBuilder();

    /**
     * Built once by addLoadingTextView and then only detached and re-attached as the state flips,
     * so its children and their text survive an error round trip.
     */
    protected LinearLayout mLinearLayoutForLoadingText;

    /**
     * The pause/continue link. Its text toggles between the pause and continue strings, and its id
     * lets onClick tell it apart from the retry link.
     */
    protected TextView mLoadingPauseText;
    private TextView loadingTextView;
    private TextView errorTextView;
    private TextView retryTextView;
    /**
     * Holds errorTextView and retryTextView side by side; built by the first addErrorRetryTextView
     * call and reused afterwards.
     */
    protected LinearLayout mLinearLayoutForErrorRetryText;

    /**
     * Order matters here. Density is read before computeLayout because textSize depends on it.
     * resetLayoutDefaults and computeLayout must run before addLogoViews, which sizes the image
     * views from their pixel results. The loading row must exist before playEntranceAnimation,
     * which animates it.
     */
    public GamePlayerLoadingView(Context context) {
        super(context);

        this.context = context;
        mDensity = GameDeviceUtils.getDensity();
        screenWidth = GameDeviceUtils.getWidth();
        screenHeight = GameDeviceUtils.getHeight();

        startTime = System.currentTimeMillis();

        // True only when a network is available and it is not wifi. It makes the pause link appear
        // during plugin download and keeps IMFORATION_START from moving the calculator into its
        // prepare stage.
        mIs3GModel = !GameApnUtils.isWifiMode() && GameApnUtils.isNetworkAvailable();
        mCalculator = new GamePlayerProgressCalculator();
        // Registers this view so the calculator's progress reaches onProgressUpdate and from there
        // the loading text.
        mCalculator.setListener(this);

        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.WHITE);

        resetLayoutDefaults();

        computeLayout();

        addLogoViews();

        addLoadingTextView(true, true);

        // Only on API 11 and up, matching addLogoViews, which zeroes the logos' alpha only on
        // those versions. On older versions the logos show at full opacity with no fade.
        if (Build.VERSION.SDK_INT >= 11) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playEntranceAnimation();
                }
            });
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs the full layout pass in this order: restore the ratio defaults, convert them to
        // pixels, move the logos, then rebuild both text rows' params with the new top margin.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetLayoutDefaults();
                computeLayout();
                applyLogoTranslations();
                updateLoadingTextLayout();
                updateErrorTextLayout();
            }
        });
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes only when the size actually differs from the stored one, so repeated layout
        // passes at the same size do no extra work. The new size is stored before the posted pass
        // reads it.
        if (screenWidth != w || h != screenHeight) {
            screenWidth = w;
            screenHeight = h;
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetLayoutDefaults();
                    computeLayout();
                    applyLogoTranslations();
                    updateLoadingTextLayout();
                    updateErrorTextLayout();
                }
            });
        }
    }

    // /////////////////////////计算view////////////////////////////////////////
    void computeLayout() {
        // Portrait example, 1080x1920: logoX = 174 and logoY = 648, with a 168 px square logo.
        // loadingLogoX = 174 + 168 + 60 = 402 and loadingLogoY = 652; the 426x67 loading logo is
        // followed by sloganY = 652 + 67 + 40 = 759. Text margin = 1504.
        if (screenWidth < screenHeight) {
            logoX = 0.16111112f * screenWidth;
            logoY = 0.3375f * screenHeight;
            logoWidth = logoWidth * screenWidth;
            logoHeight = logoWidth;

            loadingLogoX = logoX + logoWidth + screenWidth * 0.055555556f;
            loadingLogoY = logoY + 0.0037037036f * screenWidth;
            loadingLogoWidth = loadingLogoWidth * screenWidth;
            loadingLogoHeight = loadingLogoHeight / 1080.0f * screenWidth;

            sloganX = logoX + logoWidth + screenWidth * 0.055555556f;
            sloganY = loadingLogoY + loadingLogoHeight + 0.037037037f * screenWidth;
            sloganWidth = sloganWidth * screenWidth;
            sloganHeight = sloganHeight / 1080.0f * screenWidth;

            textTopMargin = screenHeight * 0.78333336f;
        } else {
            // Landscape example, 1920x1080: logoX = 639 and logoY = 384. Widths scale by the
            // height, the shorter side, so the logo is again 168 px. loadingLogoX = 639 + 168 + 60
            // = 867 and loadingLogoY = 388; sloganY = 388 + 67 + 40 = 495. Text margin = 832.
            logoX = 0.3328125f * screenWidth;
            logoY = 0.35555556f * screenHeight;
            logoWidth = logoWidth * screenHeight;
            logoHeight = logoWidth;

            loadingLogoX = logoX + logoWidth + screenWidth * 0.03125f;
            loadingLogoY = logoY + 2.25f / 1080.0f * screenWidth;
            loadingLogoWidth = loadingLogoWidth * screenHeight;
            loadingLogoHeight = loadingLogoHeight / 1080.0f * screenHeight;

            sloganX = logoX + logoWidth + screenWidth * 0.03125f;
            sloganY = loadingLogoY + loadingLogoHeight + 22.5f / 1080.0f * screenWidth;
            sloganWidth = sloganWidth * screenHeight;
            sloganHeight = sloganHeight / 1080.0f * screenHeight;

            textTopMargin = screenHeight * 0.77037036f;
        }

        // Text size in pixels, applied with COMPLEX_UNIT_PX; for example, density 3 gives 36 px.
        textSize = 12 * mDensity;
    }

    /**
     * These values must match the field initializers, because computeLayout multiplies them in
     * place and is rerun after every reset.
     */
    void resetLayoutDefaults() {
        logoY = 0;
        logoX = 0;
        logoWidth = 0.15555556f;
        logoHeight = 0;

        loadingLogoX = 0;
        loadingLogoY = 0;
        loadingLogoWidth = 0.39444444f;
        loadingLogoHeight =  67;

        sloganX = 0;
        sloganY = 0;
        sloganWidth = 0.51296294f;
        sloganHeight =  54;
    }

    // //////////////////////切换loading或者error状态/////////////////////////////
    @Override
    public ViewType getBaseType() {
        return mBaseStatus;
    }

    @Override
    public ErrorType getErrorType() {
        return mErrorType;
    }

    @Override
    public LoadingType getLoadingType() {
        return mLoadingStatus;
    }

    @Override
    public void removeLoadingTextView() {
        // Does nothing when the row was never built or is already detached.
        if (mLinearLayoutForLoadingText != null) {
            if (mLinearLayoutForLoadingText.getParent() != null) {
                this.removeView(mLinearLayoutForLoadingText);
            }
        }
    }

    /**
     * setOnClickListener is overridden to store the listener instead of attaching it to this view.
     * onClick forwards clicks on the child links to it.
     */
    private OnClickListener clickListener;
    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }


    /**
     * Guards on loadingTextView, which is created together with the row. It builds fresh params
     * each time, centred horizontally at textTopMargin from the top.
     */
    void updateLoadingTextLayout() {
        if (loadingTextView != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int) textTopMargin;
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mLinearLayoutForLoadingText.setLayoutParams(params);
        }
    }

    void updateErrorTextLayout() {
        if (mLinearLayoutForErrorRetryText != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int) textTopMargin;
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mLinearLayoutForErrorRetryText.setLayoutParams(params);
        }
    }

    /**
     * mErrorType is reset to NONE only when the row was actually attached, so onClick's retry
     * check sees the error type only while the row is on screen.
     */
    protected void removeErrorRetryTextView() {
        if (mLinearLayoutForErrorRetryText != null) {
            if (mLinearLayoutForErrorRetryText.getParent() != null) {
                this.removeView(mLinearLayoutForErrorRetryText);
                mErrorType = ErrorType.NONE;
            }
        }
    }

    @Override
    public void addErrorRetryTextView(ErrorType status) {
        // Detaching the loading row first keeps only one text row visible. errorTextView may
        // already exist, because setBaseStatus(GAME_ERROR) can create it.
        removeLoadingTextView();
        mErrorType = status;
        if (errorTextView == null) {
            errorTextView = new TextView(context);
            errorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            errorTextView.setTextColor(Color.rgb(30, 30, 30));
        }

        // The default label is the reload text. The unsupported-CPU and not-enough-space errors
        // switch to the other label, and onClick does not return to loading for either of them.
        String text = " 重新加载 ";
        if (status == ErrorType.LOAD_ERROR) {
            errorTextView.setText("网络状况不佳，请检查网络");
        } else if (status == ErrorType.ENGINEFRAMEWORK_LOAD_ERROR) {
            errorTextView.setText("游戏引擎加载失败");
        } else if (status == ErrorType.ERROR_GAME_IMFORATION) {
            errorTextView.setText("游戏信息获取失败");
        } else if (status == ErrorType.RUNTIME_GAME_LOADING_ERROR) {
            errorTextView.setText(PLUGIN_LOADING_ERROR_TEXT);
        } else if (status == ErrorType.PLUGIN_LOAD_ERROR) {
            errorTextView.setText("游戏引擎加载失败");
        } else if (status == ErrorType.CPU_UNSUPPORT) {
            text = " 关闭 ";
            errorTextView.setText("该设备暂不能支持运行本游戏，欢迎体验其它游戏");
        } else if (status == ErrorType.SPACE_NOT_ENOUGHT_ERROR) {
            text = " 关闭 ";
            errorTextView.setText(SPACE_NOT_ENOUGHT_TEXT);
        } else if (status == ErrorType.ENGINE_INIT_ERROR) {
            errorTextView.setText("游戏引擎初始化失败 ");
        } else {
            errorTextView.setText("加载失败");
        }

        // The label view is created once; its text follows each error's kind.
        if (retryTextView == null) {
            retryTextView = new TextView(context);
            retryTextView.setTextColor(Color.rgb(36, 139, 242));
            retryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // This id is what onClick checks to treat a click as a retry; the view also routes
            // clicks to onClick.
            retryTextView.setId(GamePlayerLoadingController.IDC_BTN_RETRY);
            retryTextView.setOnClickListener(this);
        }
        retryTextView.setText(text);

        // Both children are added only when the row is first built; later calls change only the
        // texts.
        if (mLinearLayoutForErrorRetryText == null) {
            mLinearLayoutForErrorRetryText = new LinearLayout(context);
            mLinearLayoutForErrorRetryText.setOrientation(LinearLayout.HORIZONTAL);

            mLinearLayoutForErrorRetryText.addView(errorTextView);
            mLinearLayoutForErrorRetryText.addView(retryTextView);

            updateErrorTextLayout();
        }

        // Attaches only when detached, since adding a view that already has a parent throws
        // IllegalStateException.
        if (mLinearLayoutForErrorRetryText.getParent() == null) {
            this.addView(mLinearLayoutForErrorRetryText);
        }
    }

    @Override
    public void addLoadingTextView(boolean isLogoView, boolean force) {
        // Removing the error row first also clears mErrorType, so a later retry click is not
        // handled for a stale error.
        removeErrorRetryTextView();

        if (mLinearLayoutForLoadingText == null) {
            mLinearLayoutForLoadingText = new LinearLayout(context);
            mLinearLayoutForLoadingText.setOrientation(LinearLayout.HORIZONTAL);

            loadingTextView = new TextView(context);
            loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            loadingTextView.setTextColor(Color.rgb(30, 30, 30));
            loadingTextView.setOnClickListener(this);

            loadingTextView.setId(1);
            mLinearLayoutForLoadingText.addView(loadingTextView);

            // 暂停/继续按钮文本
            mLoadingPauseText = new TextView(context);
            mLoadingPauseText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mLoadingPauseText.setTextColor(Color.rgb(36, 139, 242));
            mLoadingPauseText.setOnClickListener(this);

            mLoadingPauseText.setId(GamePlayerLoadingController.IDC_BTN_PAUSE);
            mLinearLayoutForLoadingText.addView(mLoadingPauseText);

            // Called after loadingTextView is assigned, because updateLoadingTextLayout checks
            // that field before applying the params.
            updateLoadingTextLayout();
        }

        if (mLinearLayoutForLoadingText.getParent() == null) {
            this.addView(mLinearLayoutForLoadingText);
        }
    }

    @Override
    public void setBaseStatus(ViewType status) {
        // Resumes the calculator only if the user did not pause, so coming back from an error does
        // not undo a user pause. Then it swaps the error row for the loading row.
        if (status == ViewType.GAME_LOADING) {
            if (!userPaused) {
                mCalculator.resume();
            }
            removeErrorRetryTextView();
            addLoadingTextView(false, true);
        } else if (status == ViewType.GAME_ERROR) {
            // On error the calculator is paused and its progress restored, and only the loading
            // row is removed; the error row is attached later by addErrorRetryTextView. Statuses
            // other than loading and error are only stored.
            mCalculator.pause();
            // 置为当前进度
            mCalculator.restoreProgress();

            removeLoadingTextView();

            if (errorTextView == null) {
                errorTextView = new TextView(context);
                errorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                errorTextView.setTextColor(Color.rgb(30, 30, 30));
            }
        }
        mBaseStatus = status;
    }

    @Override
    public void setTips(String tipsText) {
        // Tips that arrive while not in GAME_LOADING are dropped, not kept for later.
        if (mBaseStatus == ViewType.GAME_LOADING) {
            this.mTipsText = tipsText;
            updateLoadingText();
        }
    }

    /**
     * Builds the line from tips or status plus one percentage. For example, status "X" with total
     * 45 gives "X(45%)". With total -1 and stage 30 it gives "X(30%)", and with both at -1 there
     * is no suffix.
     */
    private void updateLoadingText() {
        mLoadingTextBuilder.setLength(0);
        if (!TextUtils.isEmpty(mTipsText)) {
            mLoadingTextBuilder.append(mTipsText);
        } else {
            mLoadingTextBuilder.append(mStatusText);
        }

        if (mTotalProgress != -1) {
            mLoadingTextBuilder.append("(" + mTotalProgress + "%" + ")");
        } else if (mCurrentStatusProgress != -1) {
            mLoadingTextBuilder.append("(" + mCurrentStatusProgress + "%" + ")");
        }

        if (loadingTextView != null) {
            loadingTextView.setText(mLoadingTextBuilder.toString());
        }
    }

    @Override
    public void setLoadingText(LoadingType status, String pluginName, int progress) {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        // Forcing GAME_LOADING first re-attaches the loading row, removes any error row and
        // resumes the calculator unless the user paused.
        if (mBaseStatus != ViewType.GAME_LOADING) {
            setBaseStatus(ViewType.GAME_LOADING);
        }

        // Starts the game-info stage at 0%. The calculator enters its prepare stage only when not
        // in non-wifi mode.
        if (status == LoadingType.IMFORATION_START) {
            removeErrorRetryTextView();
            addLoadingTextView(false, false);
            mStatusText = PLUGIN_IMFORMATION_PARSE_TEXT;
            mCurrentStatusProgress = 0;
            if (!mIs3GModel) {
                // 开始解析游戏信息
                mCalculator.setStatus(GamePlayerProgressCalculator.STATUS_PREPAIR);
            }
        } else if (status == LoadingType.PLUGIN_LOADING) {
            String pluginLoadingText = "";
            mCalculator.setStatus(GamePlayerProgressCalculator.STATUS_ENGINE);
            // On resume from a pause, only the link text goes back to pause, and the earlier
            // status text and progress are kept. onClick relies on this, because it passes an
            // empty plugin name.
            if (mLoadingStatus == LoadingType.PLUGIN_LOADING_PAUSE) {
                mLoadingPauseText.setText(PLUGIN_LOADING_PAUSE_TEXT);
            } else {
                if (!TextUtils.isEmpty(pluginName)) {
                    // For example, with plugin "P" and a size of 12.3 MB, "$" becomes "P" and "@"
                    // becomes "12.3". With no plugin name only the calculator stage changes.
                    pluginLoadingText = PLUGIN_DOWNLOADING_TEXT.replace("$", pluginName);
                    if (downloadSizeMb != 0) {
                        String downloadSizeMbStr = String.valueOf(downloadSizeMb);
                        pluginLoadingText = pluginLoadingText.replace("@", downloadSizeMbStr);
                    }
                    mCurrentStatusProgress = progress;
                    // The pause link is offered only on non-wifi networks; otherwise it is cleared
                    // and hidden.
                    if (mIs3GModel) {
                        if (mLoadingPauseText != null) {
                            mLoadingPauseText.setText(PLUGIN_LOADING_PAUSE_TEXT);
                            mLoadingPauseText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mLoadingPauseText != null) {
                            mLoadingPauseText.setText("");
                            mLoadingPauseText.setVisibility(View.GONE);
                        }
                    }
                    mStatusText = pluginLoadingText;
                }
            }
        } else if (status == LoadingType.PLUGIN_INSTALLING) {
            String pluginLoadingText = PLUGIN_INSTALLING_TEXT;
            if (mLoadingPauseText != null) {
                mLoadingPauseText.setText("");
                mLoadingPauseText.setVisibility(View.GONE);
            }
            // Installing has no stage percentage; -1 lets updateLoadingText show only the overall
            // one.
            mCurrentStatusProgress = -1;
            mStatusText = pluginLoadingText;
        } else if (status == LoadingType.RUNTIME_GAME_LOADING) {
            // Reads the progress left by the previous call, before it is overwritten below. Once a
            // runtime loading call has reported 100, the next one moves the calculator to its
            // init-game stage instead of the resource stage.
            if (mCurrentStatusProgress == 100) {
                mCalculator.setStatus(GamePlayerProgressCalculator.STATUS_INITGAME);
            } else {
                mCalculator.setStatus(GamePlayerProgressCalculator.STATUS_RESOURCE);
            }
            hideLoadingPauseText();
            mStatusText = RUNTIME_GAME_LOADING_TEXT;
            mCurrentStatusProgress = progress;
        } else if (status == LoadingType.PLUGIN_LOADING_PAUSE) {
            // Only the link text changes to "continue"; the status text and percentage stay as
            // they were.
            mLoadingPauseText.setText(PLUGIN_LOADING_CONTINUE_TEXT);
        }

        // 存储前一个状态
        if (mLoadingStatus != status) {
            // Records the previous status only on a real change, so repeated calls with the same
            // status keep the last distinct one.
            mLoadingStatusPre = mLoadingStatus;
        }

        mLoadingStatus = status;
        updateLoadingText();
    }

    @Override
    public void setErrorText(ErrorType status, String message) {
        // Switching to GAME_ERROR pauses the calculator and removes the loading row. Each listed
        // type then shows the error row. Any other type leaves the screen as the status switch
        // left it.
        if (mBaseStatus != ViewType.GAME_ERROR) {
            setBaseStatus(ViewType.GAME_ERROR);
        }

        if (status == ErrorType.PLUGIN_LOAD_ERROR) {
            addErrorRetryTextView(ErrorType.PLUGIN_LOAD_ERROR);

        } else if (status == ErrorType.RUNTIME_GAME_LOADING_ERROR) {
            addErrorRetryTextView(ErrorType.RUNTIME_GAME_LOADING_ERROR);

        } else if (status == ErrorType.SPACE_NOT_ENOUGHT_ERROR) {
            addErrorRetryTextView(ErrorType.SPACE_NOT_ENOUGHT_ERROR);

        } else if (status == ErrorType.ERROR_GAME_IMFORATION) {
            addErrorRetryTextView(ErrorType.ERROR_GAME_IMFORATION);

        } else if (status == ErrorType.ENGINEFRAMEWORK_LOAD_ERROR) {
            addErrorRetryTextView(ErrorType.ENGINEFRAMEWORK_LOAD_ERROR);

        } else if (status == ErrorType.ENGINE_INIT_ERROR) {
            addErrorRetryTextView(ErrorType.ENGINE_INIT_ERROR);

        } else if (status == ErrorType.LOAD_ERROR) {
            addErrorRetryTextView(ErrorType.LOAD_ERROR);

        } else if (status == ErrorType.CPU_UNSUPPORT) {
            addErrorRetryTextView(ErrorType.CPU_UNSUPPORT);

        }
    }

    /**
     * Fades the three logos and the loading row to full opacity, linearly over 1000 ms after a 200
     * ms delay. The views must already exist, so this runs after addLogoViews and
     * addLoadingTextView.
     */
    void playEntranceAnimation() {
        if (Build.VERSION.SDK_INT >= 11) {
            logoView.animate().setDuration(1000).setInterpolator(new LinearInterpolator()).alpha(1)
                    .setStartDelay(200L).start();
            loadingLogoView.animate().setDuration(1000).setInterpolator(new LinearInterpolator())
                    .alpha(1).setStartDelay(200L).start();
            sloganView.animate().setDuration(1000).setInterpolator(new LinearInterpolator()).alpha(1)
                    .setStartDelay(200L).start();
            mLinearLayoutForLoadingText.animate().setDuration(1000)
                    .setInterpolator(new LinearInterpolator()).alpha(1).setStartDelay(200L).start();
        }
    }

    /**
     * The views get pixel sizes from computeLayout and are placed only by translation, since no
     * layout rules are set. On API 11 and up they start transparent so the entrance animation can
     * fade them in.
     */
    private void addLogoViews() {
        if (context != null) {
            logoView = new ImageView(context);
            loadingLogoView = new ImageView(context);
            sloganView = new ImageView(context);

            logoView.setImageDrawable(GameResUtils.getDrawable("game_player_logo"));
            loadingLogoView.setImageDrawable(GameResUtils.getDrawable("game_player_loading_logo"));
            sloganView.setImageDrawable(GameResUtils.getDrawable("game_player_loading_slogan"));

            if (Build.VERSION.SDK_INT >= 11) {
                ViewCompat.setAlpha(logoView, 0);
                ViewCompat.setAlpha(loadingLogoView, 0);
                ViewCompat.setAlpha(sloganView, 0);
            }

            applyLogoTranslations();
            this.addView(logoView, new RelativeLayout.LayoutParams((int) logoWidth, (int) logoHeight));
            this.addView(loadingLogoView, new RelativeLayout.LayoutParams((int) loadingLogoWidth, (int) loadingLogoHeight));
            this.addView(sloganView, new RelativeLayout.LayoutParams((int) sloganWidth, (int) sloganHeight));
        }
    }

    /**
     * Translations are offsets from the parent's top-left corner, where the rule-less views sit.
     * Rerunning this after computeLayout is enough to reposition them.
     */
    void applyLogoTranslations() {
        if (logoView != null && sloganView != null && loadingLogoView != null) {
            ViewCompat.setTranslationX(logoView, logoX);
            ViewCompat.setTranslationY(logoView, logoY);

            ViewCompat.setTranslationX(loadingLogoView, loadingLogoX);
            ViewCompat.setTranslationY(loadingLogoView, loadingLogoY);

            ViewCompat.setTranslationX(sloganView, sloganX);
            ViewCompat.setTranslationY(sloganView, sloganY);
        }
    }

    /**
     * Changes only visibility; the link keeps its text.
     */
    private void hideLoadingPauseText() {
        if (mLoadingPauseText != null) {
            mLoadingPauseText.setVisibility(View.GONE);
        }
    }

    // //////////////////////////处理暂停继续//////////////////////////////////////////
    private boolean userPaused;

    /**
     * Every click goes to the stored external listener first. Retry returns to loading only for
     * the four listed error types. Pause sets userPaused before updating the text, so
     * setBaseStatus cannot resume the calculator while the user has paused.
     */
    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        }

        if (v.getId() == GamePlayerLoadingController.IDC_BTN_RETRY) {
            if (mErrorType == ErrorType.ERROR_GAME_IMFORATION || mErrorType == ErrorType.LOAD_ERROR
                    || mErrorType == ErrorType.PLUGIN_LOAD_ERROR || mErrorType == ErrorType.RUNTIME_GAME_LOADING_ERROR) {
                setBaseStatus(GamePlayerLoadingController.ViewType.GAME_LOADING);
            }
        } else if (v.getId() == GamePlayerLoadingController.IDC_BTN_PAUSE) {
            if (mLoadingStatus == LoadingType.PLUGIN_LOADING) {
                userPaused = true;
                setLoadingText(LoadingType.PLUGIN_LOADING_PAUSE, "", 0);
                mCalculator.pause();
            } else if (mLoadingStatus == LoadingType.PLUGIN_LOADING_PAUSE) {
                userPaused = false;
                // mLoadingStatus is PLUGIN_LOADING_PAUSE here, so setLoadingText only resets the
                // link text and keeps the earlier download text.
                setLoadingText(LoadingType.PLUGIN_LOADING, "", 0);
                mCalculator.resume();
            }
        }
    }

    /**
     * 插件下载文件大小（MB）
     */
    private float downloadSizeMb = 0;

    /**
     * Treats the input as bytes and converts to MB rounded to one decimal. For example, 5,400,000
     * / 1024 / 1024 = 5.1498, then round(51.498) / 10 = 5.1. A value under 0.05 MB becomes 0, and
     * the "@" placeholder is then not replaced.
     */
    @Override
    public void setDownloadSize(float downloadSize) {
        downloadSizeMb= downloadSize / 1024;
        downloadSizeMb = downloadSizeMb / 1024;
        downloadSizeMb = Math.round(downloadSizeMb * 10.0f) / 10.0f;
    }

    @Override
    public void onProgressUpdate(int value) {
        // The overall percentage takes priority over the stage percentage in updateLoadingText.
        mTotalProgress = value;
        updateLoadingText();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Moves the calculator to its finish stage when the view leaves the window.
        mCalculator.setStatus(GamePlayerProgressCalculator.STATUS_FINISH);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children still receive the event, so the links work. Returning true reports every touch
        // as handled, so it is not passed on to views behind this screen.
        super.dispatchTouchEvent(ev);
        return true;
    }
}
