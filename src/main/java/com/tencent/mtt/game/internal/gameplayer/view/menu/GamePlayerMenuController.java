/*
 * Runs a floating in-game menu made of a draggable hover button, an expandable panel of buttons
 * and message bubbles, all inside one full-screen FrameLayout handed out by getView. Every
 * transition goes through changeState, which accepts only a fixed table of moves. The views report
 * finished animations through onStateChanged, which posts MSG_STATE_* messages to a main-looper
 * Handler, and the Handler then advances the state and starts the next step. prepareAsync fills
 * the panel and restores the saved position on a worker thread before the menu is used. Clicks,
 * push and operation messages and login results enter through public methods that mostly post
 * messages to the same Handler.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.tencent.mtt.game.base.data.OptnMenuInfo;
import com.tencent.mtt.game.base.thread.GamePlayerAsyncWorkThread;
import com.tencent.mtt.game.base.utils.GameDeviceUtils;
import com.tencent.mtt.game.base.utils.GameResUtils;
import com.tencent.mtt.game.base.utils.GameStatUtils;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.utils.info.GameMenuInfo;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;
import com.tencent.mtt.game.internal.gameplayer.view.menu.GamePlayerMenuDataManager.Bubble;
import com.tencent.mtt.game.internal.gameservice.account.GameAccountManager;

import java.net.URLEncoder;
import java.util.List;

/**
 * Serves as click listener for the hover button, the panel and the overlay, as state listener for
 * both views, and as login listener that reloads the gift entry and the operation bubbles.
 */
public class GamePlayerMenuController implements OnClickListener, OnMenuStateChangedListener,
    GameAccountManager.OnLoginListener {
    /**
     * Behaviour codes passed to GameStatUtils.doUserBehaviorStat when the matching user action is
     * handled below.
     */
    public static final String USER_BEHAVIOR_HOVER_MOVE = "ASCD04";
    public static final String USER_BEHAVIOR_MENU_BACK_CLOSE = "ASCD03";
    public static final String USER_BEHAVIOR_MENU_CLICK_EXPAND = "ASCD02";
    public static final String USER_BEHAVIOR_MENU_EXPAND = "ASCD01";
    public static final String USER_BEHAVIOR_MENU_ITEM_BUBLE_OPER = "ASCD17";
    public static final String USER_BEHAVIOR_MENU_ITEM_BUBLE_PUSH = "ASCD18";
    public static final String USER_BEHAVIOR_MENU_ITEM_COMMUNITY = "ASCD14";
    public static final String USER_BEHAVIOR_MENU_ITEM_EXIT = "ASCD05";
    public static final String USER_BEHAVIOR_MENU_ITEM_GIFT = "ASCD16";
    public static final String USER_BEHAVIOR_MENU_ITEM_PROTAL = "ASCD08";
    public static final String USER_BEHAVIOR_MENU_ITEM_SHARE = "ASCD07";
    public static final String USER_BEHAVIOR_MENU_ITEM_SHORTCUT = "ASCD06";
    public static final String USER_BEHAVIOR_MENU_ITEM_USERCENTER = "ASCD15";
    public static final String USER_BEHAVIOR_MENU_SHARE_QQ = "ASCD11";
    public static final String USER_BEHAVIOR_MENU_SHARE_QZONE = "ASCD13";
    public static final String USER_BEHAVIOR_MENU_SHARE_TIMELINE = "ASCD10";
    public static final String USER_BEHAVIOR_MENU_SHARE_WECHAT = "ASCD12";
    public static final String TAG = GamePlayerMenuController.class.getSimpleName();

    /**
     * Handler message codes: 1-4 ask for a transition and act only if changeState accepts it,
     * 10-12 are reports that a view finished animating, and 21-22 show or dismiss the bubble.
     */
    private static final int MSG_HOVER_SHOW = 1;
    private static final int MSG_HOVER_HIDE = 2;
    private static final int MSG_MENU_EXPAND = 3;
    private static final int MSG_MENU_FOLD = 4;
    private static final int MSG_STATE_HOVER_SHOWN = 10;
    private static final int MSG_STATE_HOVER_HIDDEN = 11;
    private static final int MSG_STATE_MENU_DONE = 12;
    private static final int MSG_SHOW_BUBBLE = 21;
    private static final int MSG_HIDE_BUBBLE = 22;

    /**
     * View ids that onClick switches on. Panel buttons get ids built in prepareAsync as the menu
     * type plus ID_SUB_BUTTON_BASE.
     */
    private static final int ID_HOVER = 256;
    private static final int ID_COLLAPSE = 512;
    // 子按钮id = 类型 + ID_SUB_BUTTON_BASE
    private static final int ID_SUB_BUTTON_BASE = 768;
    /**
     * Worked example of the id rule: a menu type of 1 gives 1 + 768 = 769 (user center), and type
     * 4 gives 772 (share).
     */
    private static final int ID_USERCENTER = 769;
    private static final int ID_GIFT = 770;
    private static final int ID_COMMUNITY = 771;
    private static final int ID_SHARE = 772;
    private static final int ID_EXIT = 773;
    private static final int ID_MORE_GAME = 774;
    /**
     * Id given to every bubble view that showBubble creates.
     */
    private static final int ID_BUBBLE = 1025;

    /**
     * Values compared with OptnMenuInfo.eMenuType: 3 is read in the constructor, 1 and 2 in
     * onLogin.
     */
    private static final int MENU_TYPE_GIFT = 1;
    private static final int MENU_TYPE_OPERATION = 2;
    private static final int MENU_TYPE_MORE_GAME = 3;

    /**
     * Stored into Bubble.type by requestNewPushMsg and requestNewOperationMsg respectively.
     */
    private static final int BUBBLE_TYPE_PUSH = 1;
    private static final int BUBBLE_TYPE_OPERATION = 2;

    /**
     * Bubble click actions: 0 opens the given url through clickListener, and 1 (operation bubbles
     * only) calls OnRechargeOfMenuClick.
     */
    private static final int ACTION_TYPE_JUMP = 0;
    private static final int ACTION_TYPE_OPER = 1;

    /**
     * Host activity, used to build every view and to read the visible display frame.
     */
    private Activity activity;
    private FrameLayout rootLayout;
    private GameStartInfo startInfo;

    /**
     * Created and configured in initViews, made visible or GONE by the handler as the menu expands
     * and folds.
     */
    GamePlayerMenuHoverButton hoverButton;
    public GamePlayerMenuBtnsView mMenuView;
    GamePlayerMenuBubbleView bubbleView;

    /** Pending bubble */
    GamePlayerMenuDataManager.Bubble pendingBubble;
    /**
     * @brief 0-不显示,1-显示
     * */
    public volatile boolean mIsShowGiftButton;
    /**
     * @brief 显示礼品包跳转url
     * */
    public volatile String mGiftButtonClickUrl = "";
    /**
     * @brief 游戏内更多游戏按钮
     * */
    public volatile boolean mIsShowMoreGameButton;
    /**
     * @brief 游戏内更多游戏跳转的url
     * */
    public volatile String mMoreGameButtonClickUrl = "";

    /**
     * Hover button left edge in pixels, clamped by onMove. Written by the worker thread in
     * prepareAsync and by onMove on the main thread, read by showBubble and when the position is
     * saved.
     */
    volatile int positionX;

    volatile int positionY;

    /**
     * True from showBubble until the bubble's onDismiss. While true, MSG_HOVER_HIDE is ignored and
     * expanding does not fetch another stored bubble.
     */
    boolean bubbleShowing;
    GamePlayerMenuDataManager dataManager;

    /**
     * One-slot queue used only by showMenuFromHidden: once the message with this what has been
     * handled, flushPendingMessage sends pendingNextWhat. -1 means empty, and no message code is
     * negative, so -1 never matches.
     */
    private int pendingTriggerWhat = -1;

    private int pendingNextWhat = -1;

    /**
     * Starts at NONE. The first MSG_STATE_HOVER_SHOWN, posted when the root layout attaches, moves
     * it to SHOWN.
     */
    STATE state = STATE.NONE;

    IGamePlayerMenuClickListener clickListener;

    /**
     * Visible window frame with left and top forced to 0. Its right edge clamps the button in
     * onMove, and its centerX decides which side the bubble opens on.
     */
    private Rect availableArea = new Rect();

    /**
     * Callback that prepareAsync runs on the main thread once the panel buttons have been added.
     */
    public interface MenuAsyncTaskListener{
        public void onTaskFinished();
    };

    /**
     * Main-looper handler, so every message below is processed on the UI thread whichever thread
     * sent it.
     */
    Handler handler;

    /**
     * Reads the server operation list for a more-game entry, then builds the handler before
     * initViews, because the root layout's attach callback posts to the handler.
     */
    public GamePlayerMenuController(Activity activity, GameStartInfo startInfo,
            List<OptnMenuInfo> gameMenuOperationList, IGamePlayerMenuClickListener clickListener) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.startInfo = startInfo;
        mIsShowMoreGameButton = false;
        // 更多游戏信息
        if (gameMenuOperationList != null) {
            // Only the first entry of type MENU_TYPE_MORE_GAME counts; later ones are skipped by
            // the break. A null list leaves the more-game button hidden.
            for (OptnMenuInfo info : gameMenuOperationList) {
                // 更多游戏
                if (info.eMenuType == MENU_TYPE_MORE_GAME) {
                    mIsShowMoreGameButton = true;
                    mMoreGameButtonClickUrl = info.sParam;
                    break;
                }
            }
        }
        // The data manager gets this controller and later supplies saved positions, stored bubbles
        // and the fixed menu info.
        dataManager = new GamePlayerMenuDataManager(this);
        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // Acts only from HIDDEN. The matching SHOWING to SHOWN report arrives through
                // onStateChanged as MSG_STATE_HOVER_SHOWN.
                case MSG_HOVER_SHOW:
                    if (changeState(STATE.SHOWING))
                        hoverButton.show();
                    break;
                // Ignored while a bubble is up; the bubble's onDismiss schedules a new hide.
                // Otherwise acts only from SHOWN.
                case MSG_HOVER_HIDE:
                    if (bubbleShowing)
                        break;
                    if (changeState(STATE.HIDING))
                        hoverButton.hide();
                    break;
                // Expands only from SHOWN. The pending auto-hide is cancelled so it cannot fire
                // mid-expansion, and the overlay is turned on so a tap outside the panel folds it.
                case MSG_MENU_EXPAND:
                    if (changeState(STATE.EXPANDING)) {
                        // Removes the one-second hide queued when the button reached SHOWN.
                        removeMessages(MSG_HOVER_HIDE);
                        setOverlayVisible(true);
                        mMenuView.setVisibility(View.VISIBLE);
                        mMenuView.expand();
                        // hide button
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on a later pass of the main loop, after expand has been
                                // started, and takes the hover button out of the layout while the
                                // panel is open.
                                hoverButton.setVisibility(View.GONE);
                            }
                        });
                        // A stored push bubble wins over an operation bubble. arg1 = 1 marks it as
                        // one that MSG_SHOW_BUBBLE must not auto-dismiss.
                        if (!bubbleShowing) {
                            // 显示推送气泡
                            Bubble b = dataManager.getPushBubble();
                            // 推送气泡, 没有再取运营气泡
                            if (b == null)
                                b = dataManager.getOperationBubble();
                            if (b != null) {
                                // 不主动消失
                                handler.obtainMessage(MSG_SHOW_BUBBLE, 1, 0, b).sendToTarget();
                            }
                        }
                        // 补充日志
                        GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_EXPAND);
                    }
                    break;
                // Folds only from EXPANDED and dismisses any bubble. The panel's FOLDING to NONE
                // report later posts MSG_STATE_HOVER_SHOWN.
                case MSG_MENU_FOLD:
                    if (changeState(STATE.FOLDING)) {
                        mMenuView.fold();
                        sendEmptyMessage(MSG_HIDE_BUBBLE);
                    }
                    break;
                // Accepted from NONE, SHOWING, FOLDING or MOVING. After a fold the field is still
                // FOLDING, because the view's NONE state never reaches changeState, and FOLDING to
                // SHOWN is allowed.
                case MSG_STATE_HOVER_SHOWN:
                    if (changeState(STATE.SHOWN)) {
                        // Re-reads the position from the button's translation and clamps it
                        // through onMove, so a drag or show animation ends with positionX and
                        // positionY in step.
                        onMove((int) ViewCompat.getTranslationX(hoverButton), (int) ViewCompat.getTranslationY(hoverButton));
                        hoverButton.setVisibility(View.VISIBLE);
                        setOverlayVisible(false);
                        // A bubble queued during an animation is shown now. Otherwise the button
                        // hides itself after one second.
                        if (pendingBubble != null) {
                            obtainMessage(MSG_SHOW_BUBBLE, pendingBubble).sendToTarget();
                            pendingBubble = null;
                        } else
                            sendEmptyMessageDelayed(MSG_HOVER_HIDE, 1000); // 1 second to hide
                    }
                    break;
                // Trace: a push arrives while HIDING and is stored as pendingBubble. HIDDEN then
                // sends MSG_HOVER_SHOW, the state goes SHOWING to SHOWN, and the branch above
                // sends MSG_SHOW_BUBBLE.
                case MSG_STATE_HOVER_HIDDEN:
                    if (changeState(STATE.HIDDEN)) {
                        if (pendingBubble != null)
                            sendEmptyMessage(MSG_HOVER_SHOW);
                    }
                    break;
                // Records EXPANDED after the panel's EXPANDING to EXPANDED report, then tells the
                // listener the menu is open.
                case MSG_STATE_MENU_DONE:
                    changeState(STATE.EXPANDED);
                    if (clickListener != null) {
                        clickListener.OnMenuShow();
                    }
                    break;
                // Cancels any pending hover hide and bubble dismissal before showing, and freezes
                // the button while the bubble is up. showBubble unfreezes it when it replaces an
                // old bubble, and onDismiss unfreezes it when the bubble goes.
                case MSG_SHOW_BUBBLE:
                    if (msg.obj instanceof GamePlayerMenuDataManager.Bubble) {
                        Bubble data = (Bubble) msg.obj;
                        // hide hover and bubble
                        removeMessages(MSG_HOVER_HIDE);
                        removeMessages(MSG_HIDE_BUBBLE);
                        hoverButton.freeze(true);
                        // 显示气泡
                        showBubble(data);

                        // Messages built with obtainMessage(what, obj) have arg1 0, so those
                        // bubbles dismiss after 3 seconds. Only the expand path passes 1 and keeps
                        // its bubble.
                        if (msg.arg1 != 1)
                            sendEmptyMessageDelayed(MSG_HIDE_BUBBLE, 3000);
                    }
                    break;
                // Dismisses the current bubble view, if any. Its OnPopupListener then clears
                // bubbleShowing and schedules the next step.
                case MSG_HIDE_BUBBLE:
                    if (bubbleView != null)
                        bubbleView.dismiss();
                    break;
                default:
                    break;
                }
                // Runs after every message, whether or not the transition succeeded, so the queued
                // follow-up goes out only after its trigger has been fully handled.
                flushPendingMessage(msg.what);
                super.handleMessage(msg);
            };
        };

        // Example: a frame of (0, 63, 1080, 1920) becomes (0, 0, 1080, 1920), giving a right edge
        // of 1080 and a centerX of 540.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(availableArea);
        availableArea.left = 0;
        availableArea.top = 0;
        initViews();
    }

    /**
     * Builds the root layout, then the hover button, then the hidden panel. The panel is added
     * last, so it is drawn above the button.
     */
    private void initViews() {
        // Attaching posts the first MSG_STATE_HOVER_SHOWN, moving NONE to SHOWN. Detaching saves
        // the current position through the data manager.
        rootLayout = new FrameLayout(activity){
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                handler.sendEmptyMessage(MSG_STATE_HOVER_SHOWN);
            }
            
            @Override
            protected void onDetachedFromWindow() {
                dataManager.savePosition(positionX, positionY);
                super.onDetachedFromWindow();
            }
        };
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        hoverButton = new GamePlayerMenuHoverButton(activity, this);
        hoverButton.setId(ID_HOVER);
        hoverButton.setBackgroundDrawable(GameResUtils.getDrawable("game_player_hover"));
        // 44 is the button size that showBubble also converts with dip2px(44) to place the bubble.
        hoverButton.setButtonSize(44);
        hoverButton.setOverflowSpace(21);
        hoverButton.setKeepTopSpace(50);
        hoverButton.setAlphas(0.8f, 1.0f, 0.5f);
        hoverButton.setOnClickListener(this);
        hoverButton.setOnStateChangedListener(this);

        // The panel's main button carries ID_COLLAPSE, so tapping it folds the menu through
        // onClick.
        mMenuView = new GamePlayerMenuBtnsView(activity, this);
        mMenuView.setMainButtonId(ID_COLLAPSE);
        mMenuView.setOnClickListener(this);
        mMenuView.setOnStateChangedListener(this);
        // Stays GONE until MSG_MENU_EXPAND makes it visible.
        mMenuView.setVisibility(View.GONE);

        rootLayout.addView(hoverButton);
        rootLayout.addView(mMenuView);
    }

    /**
     * Whitelist of allowed moves. A rejected move returns false and leaves state as it was. For
     * example, EXPANDING while HIDDEN is refused, so a plain MSG_MENU_EXPAND does nothing then.
     * NONE is never accepted as a target.
     */
    boolean changeState(STATE newState) {
        boolean ret = false;
        switch (newState) {
        case SHOWING:
            if (state == STATE.HIDDEN)
                ret = true;
            break;
        case SHOWN:
            if (state == STATE.NONE || state == STATE.SHOWING || state == STATE.FOLDING || state == STATE.MOVING)
                ret = true;
            break;
        case HIDING:
            if (state == STATE.SHOWN)
                ret = true;
            break;
        case HIDDEN:
            if (state == STATE.HIDING)
                ret = true;
            break;
        case EXPANDING:
            if (state == STATE.SHOWN)
                ret = true;
            break;
        case EXPANDED:
            if (state == STATE.EXPANDING)
                ret = true;
            break;
        case FOLDING:
            if (state == STATE.EXPANDED)
                ret = true;
            break;
        case MOVING:
            if (state == STATE.HIDDEN || state == STATE.SHOWN || state == STATE.SHOWING
                || state == STATE.HIDING)
                ret = true;
            break;
        default:
            break;
        }

        // Only an accepted move writes the field.
        if (ret)
            state = newState;

        return ret;
    }

    /** 触发消息处理完后，发送排队的下一条消息 */
    void flushPendingMessage(int what) {
        // Sends the queued message once and clears both slots, so later messages with the same
        // what do not repeat it.
        if (what == pendingTriggerWhat) {
            handler.sendEmptyMessage(pendingNextWhat);
            pendingTriggerWhat = -1;
            pendingNextWhat = -1;
        }
    }

    /**
     * The visible overlay colours the full-screen root and makes it clickable, so a tap outside
     * the panel folds the menu. Hiding it makes the root non-clickable again.
     */
    private void setOverlayVisible(boolean visible) {
        if (visible) {
            rootLayout.setBackgroundColor(Color.parseColor("#B3000000"));
            rootLayout.setClickable(true);
            // The listener stays attached after the overlay is hidden; setClickable(false) in the
            // else branch is what turns tap handling off.
            rootLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.sendEmptyMessage(MSG_MENU_FOLD);
                }
            });
        } else {
            rootLayout.setBackgroundColor(Color.TRANSPARENT);
            rootLayout.setClickable(false);
        }
    }

    /**
     * Chains show then expand: MSG_MENU_EXPAND is queued to follow MSG_STATE_HOVER_SHOWN, since
     * expanding is refused until the state is SHOWN.
     */
    private void showMenuFromHidden() {
        pendingTriggerWhat = MSG_STATE_HOVER_SHOWN;
        pendingNextWhat = MSG_MENU_EXPAND;
        // Removes any earlier show request so only one MSG_HOVER_SHOW is in the queue.
        handler.removeMessages(MSG_HOVER_SHOW);
        handler.sendEmptyMessage(MSG_HOVER_SHOW);
    }

    /**
     * Does nothing for null. A bubble already on screen is removed at once, without its dismiss
     * callback, before the new one is added.
     */
    void showBubble(Bubble data) {
        if (data != null) {
            // 移除正在显示的气泡
            if (bubbleShowing) {
                // Clears the old bubble's pending auto-dismiss so it cannot close the new one.
                handler.removeMessages(MSG_HIDE_BUBBLE);
                rootLayout.removeView(bubbleView);
                bubbleView = null;
                bubbleShowing = false;
                hoverButton.freeze(false);
            }

            bubbleShowing = true;
            bubbleView = new GamePlayerMenuBubbleView(activity, data.msg);

            // The bubble opens toward the screen centre. With dip2px(44) = 132 and centerX 540:
            // positionX 0 gives a centre of 66 < 540, so x = 132 (right edge) and the view is
            // mirrored. positionX 900 gives x = 900 (left edge) with no mirror.
            final int x;
            if (positionX + GameDeviceUtils.dip2px(44) / 2 < availableArea
                .centerX()) {
                x = positionX + GameDeviceUtils.dip2px(44);
            } else
                x = positionX;
            // Anchors vertically at the button's middle, for example positionY 400 gives y = 466.
            int y = positionY + GameDeviceUtils.dip2px(44) / 2;
            bubbleView
                .setMirror(positionX + GameDeviceUtils.dip2px(44) / 2 >= availableArea
                    .centerX() ? false : true);

            // When the bubble goes away, the button is unfrozen and either auto-hides after one
            // second or shows the queued bubble.
            bubbleView.setOnPopupListener(new GamePlayerMenuBubbleView.OnPopupListener() {
                @Override
                public void onDismiss() {
                    bubbleView = null;
                    bubbleShowing = false;
                    hoverButton.freeze(false);
                    // pendingBubble is read here but not cleared.
                    if (pendingBubble == null) {
                        handler.sendEmptyMessageDelayed(MSG_HOVER_HIDE, 1000); // 1 second to hide
                    } else {
                        handler.obtainMessage(MSG_SHOW_BUBBLE, pendingBubble).sendToTarget();
                    }

                }
            });
            // The click action comes from the Bubble built by requestNewPushMsg or
            // requestNewOperationMsg.
            bubbleView.setId(ID_BUBBLE);
            bubbleView.setOnClickListener(data.onClickListener);
            bubbleView.show(rootLayout, x, y);
        }
    }

    /**
     * Dispatches on view id. Every panel item calls its listener callback, records its stat and
     * folds the menu.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == ID_HOVER) {
            // Example: if prepareMenuItems returns a single button with id 772, tapping the hover
            // button acts as the share item and the panel is not opened.
            List<GamePlayerMenuBtnsView.MenuButtonView> btns = mMenuView.prepareMenuItems();
            if (btns.size() == 1) {
                // 只有1个item 点击时不需要展开
                id = btns.get(0).getId();
            }
        }

        switch (id) {
        case ID_HOVER:
            // From SHOWN the menu expands directly, and from HIDDEN it goes through
            // showMenuFromHidden. In other states only the stat is recorded.
            if (state == STATE.SHOWN)
                handler.sendEmptyMessage(MSG_MENU_EXPAND);
            else if (state == STATE.HIDDEN)
                // 从最边缘展开
                showMenuFromHidden();
            GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_CLICK_EXPAND);
            break;
        case ID_COLLAPSE:
            handler.sendEmptyMessage(MSG_MENU_FOLD);
            break;
        case ID_COMMUNITY:
            if (clickListener != null)
                clickListener.OnCommunityOfMenuClick();
            GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_ITEM_COMMUNITY);
            handler.sendEmptyMessage(MSG_MENU_FOLD);
            break;
        case ID_SHARE:
            if (clickListener != null)
                clickListener.OnShareOfMenuClick();
            GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_ITEM_SHARE);
            handler.sendEmptyMessage(MSG_MENU_FOLD);
            break;
        case ID_EXIT:
            GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_ITEM_EXIT);
            if (clickListener != null)
                clickListener.OnExitOfMenuClick();
            handler.sendEmptyMessage(MSG_MENU_FOLD);
            break;
        case ID_MORE_GAME:
            if (clickListener != null)
                clickListener.OnMoreGameOfMenuClick(mMoreGameButtonClickUrl);
            handler.sendEmptyMessage(MSG_MENU_FOLD);
            break;
        case ID_GIFT:
            if (clickListener != null)
                clickListener.OnOpenUrlOfMenuClick(mGiftButtonClickUrl);
            GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_ITEM_GIFT);
            handler.sendEmptyMessage(MSG_MENU_FOLD);
            break;
        case ID_USERCENTER:
            if (clickListener != null) {
                // Reads the login info for this game. When nothing is found, empty strings are
                // passed on for both id and nickname.
                GameUserInfo gameUserInfo = GameAccountManager.getInstance().getGameAuthInfo(startInfo.gameId);
                String qbId = "";
                String nickName = "";
                if(gameUserInfo!=null){
                    qbId = gameUserInfo.qbId;
                    nickName = gameUserInfo.nickName;
                }
                clickListener.OnOpenUsercenterOfMenuClick(qbId,nickName);
            }
            GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_ITEM_USERCENTER);
            handler.sendEmptyMessage(MSG_MENU_FOLD);
            break;
        }
    }

    /**
     * Clamps x into [0, right - button width] and leaves y as given. Example: right 1080, width
     * 132 and x 1000 gives x 948. With no layout params yet, x is stored unclamped.
     */
    public void onMove(int x, int y) {
        if (hoverButton != null && hoverButton.getLayoutParams() != null) {
            if (x > getAvailableArea().right - hoverButton.getLayoutParams().width) {
                x = getAvailableArea().right - hoverButton.getLayoutParams().width;
            } else if (x < 0) {
                x = 0;
            }
        }
        this.positionX = x;
        this.positionY = y;
    }

    public int getX() {
        return positionX;
    }

    public int getY() {
        return positionY;
    }

    /**
     * Returns the live Rect, not a copy.
     */
    public Rect getAvailableArea() {
        return availableArea;
    }

    public View getView() {
        return rootLayout;
    }

    /**
     * Work runs on the shared async worker thread, and the listener is posted back to the main
     * handler only after the whole loop has finished.
     */
    public void prepareAsync(final MenuAsyncTaskListener listener) {
        GamePlayerAsyncWorkThread.getInstance().post(new Runnable(){
            @Override
            public void run() {
                // Restores the position saved by savePosition or by the root layout's detach.
                Point position = dataManager.readPosition();
                positionX = position.x;
                positionY = position.y;
                hoverButton.init();
                //1 加载默认的menu按钮信息
                GameMenuInfo fixedGameMenuInfo = dataManager.getFixedGameMenuInfo(startInfo);

                // Items are indexed 0..size-1 through four parallel maps keyed by the same index.
                // The size of titleMap bounds the loop.
                for(byte i = 0; i < fixedGameMenuInfo.titleMap.size(); ++i){
                    int typeId = fixedGameMenuInfo.typeMap.get(i);
                    Bitmap iconBmp = fixedGameMenuInfo.bitmapMap.get(i);
                    String title = fixedGameMenuInfo.titleMap.get(i);
                    String menuItem = fixedGameMenuInfo.nameMap.get(i);
                    // The button id follows the ID_SUB_BUTTON_BASE rule, so onClick can recognise
                    // it.
                    mMenuView.addSubButton(i,typeId + ID_SUB_BUTTON_BASE,iconBmp,title,menuItem);
                }
                //2 面板任务执行完毕
                handler.post(new Runnable(){
                    // The listener may be null, in which case only the panel setup happens.
                    @Override
                    public void run() {
                        if(listener != null){
                            listener.onTaskFinished();
                        }
                    }
                });
            }
        });

    }

    /** 外部强制展开/收起菜单 */
    public void requestExpandMenu(boolean expand) {
        // Folding applies only when expand is true and the menu is open. Because the fold message
        // is handled later, state is still EXPANDED at the checks below and neither of them fires.
        if (expand && state == STATE.EXPANDED) {
            // 收起菜单
            handler.removeMessages(MSG_MENU_FOLD);
            handler.sendEmptyMessage(MSG_MENU_FOLD);
            // 补充日志
            GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_BACK_CLOSE);
        }

        // HIDDEN chains show then expand, and SHOWN expands directly, replacing any expand request
        // already queued.
        if (state == STATE.HIDDEN)
            showMenuFromHidden();
        else if (state == STATE.SHOWN) {
            handler.removeMessages(MSG_MENU_EXPAND);
            handler.sendEmptyMessage(MSG_MENU_EXPAND);

        }
    }

    /**
     * Shows a push message as a bubble and marks it with red dots. The placement of the dot
     * depends on whether a panel item is named.
     */
    public void requestNewPushMsg(final int actionType,String data, final String menuItem, final String url) {
        // 构造气泡数据
        final Bubble bubble = new Bubble();
        // Clicking the bubble opens the url on the main thread only for ACTION_TYPE_JUMP. Every
        // click also records the stat, clears both red dots and the stored push bubble, dismisses
        // the bubble and folds an open menu.
        bubble.type = BUBBLE_TYPE_PUSH;
        bubble.msg = data;
        bubble.menuItem = menuItem;
        bubble.onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionType == ACTION_TYPE_JUMP)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            clickListener.OnOpenUrlOfMenuClick(url);
                        }
                    });
                GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_ITEM_BUBLE_PUSH);
                // 去掉二级菜单的入口红点
                mMenuView.showRedDot(menuItem, false);
                // 去掉悬浮按钮红点和气泡
                hoverButton.showRedDot(false);
                dataManager.setPushBubble(null);
                handler.removeMessages(MSG_HIDE_BUBBLE);
                handler.sendEmptyMessage(MSG_HIDE_BUBBLE);

                // 点击完成后收起菜单
                if (state == STATE.EXPANDED)
                    handler.sendEmptyMessage(MSG_MENU_FOLD);
            }
        };
        // 添加bubble
        if (!TextUtils.isEmpty(bubble.menuItem)) {
            // 二级菜单的入口红点
            mMenuView.showRedDot(menuItem, true);
            hoverButton.showRedDot(true);
            // When a panel item is named, the dot goes on that item and no push bubble is stored,
            // so the next expand will not show it again.
            dataManager.setPushBubble(null);
        } else {
            // Without a panel item the bubble is kept for MSG_MENU_EXPAND to show on the next
            // expand.
            dataManager.setPushBubble(bubble);
            hoverButton.showRedDot(true);
        }

        // During an animation or drag the bubble waits in pendingBubble and is shown when the
        // button reaches SHOWN. From HIDDEN the button is also asked to show. In any other state
        // it is shown now.
        if (state == STATE.HIDING || state == STATE.SHOWING || state == STATE.MOVING)
            pendingBubble = bubble;
        else if (state == STATE.HIDDEN) {
            pendingBubble = bubble;
            handler.sendEmptyMessage(MSG_HOVER_SHOW);
        } else {
            handler.removeMessages(MSG_HOVER_HIDE);
            handler.obtainMessage(MSG_SHOW_BUBBLE, bubble).sendToTarget();
        }
    }

    /**
     * Same flow as requestNewPushMsg for an operation message. The bubble is always stored as the
     * operation bubble, and time becomes its expireTime.
     */
    public void requestNewOperationMsg(final int actionType,String data, final long time, final String url) {
        // 构造气泡数据
        final Bubble bubble = new Bubble();
        bubble.type = BUBBLE_TYPE_OPERATION;
        bubble.msg = data;
        bubble.expireTime = time;
        bubble.onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jump opens the url on the main thread. Oper asks the listener for recharge.
                // Other action values only clean up.
                if(actionType == ACTION_TYPE_JUMP)
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            clickListener.OnOpenUrlOfMenuClick(url);
                        }
                    });
                else if(actionType == ACTION_TYPE_OPER) {
                    if (clickListener != null)
                        clickListener.OnRechargeOfMenuClick();
                }
                GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_MENU_ITEM_BUBLE_OPER);
                // 去掉悬浮按钮红点和气泡
                hoverButton.showRedDot(false);
                handler.removeMessages(MSG_HIDE_BUBBLE);
                handler.sendEmptyMessage(MSG_HIDE_BUBBLE);

                // 点击完成后收起菜单
                if (state == STATE.EXPANDED)
                    handler.sendEmptyMessage(MSG_MENU_FOLD);
            }
        };
        // Replaces any stored operation bubble, so the latest call is the one an expand shows when
        // there is no push bubble.
        dataManager.setOperationBubble(bubble);
        hoverButton.showRedDot(true);

        // Same state dispatch as for push bubbles.
        if (state == STATE.HIDING || state == STATE.SHOWING || state == STATE.MOVING)
            pendingBubble = bubble;
        else if (state == STATE.HIDDEN) {
            pendingBubble = bubble;
            handler.sendEmptyMessage(MSG_HOVER_SHOW);
        } else {
            handler.removeMessages(MSG_HOVER_HIDE);
            handler.obtainMessage(MSG_SHOW_BUBBLE, bubble).sendToTarget();
        }
    }

    /**
     * Shows or hides the whole overlay, including the button, panel and bubble.
     */
    public void setVisibility(int visibility) {
        rootLayout.setVisibility(visibility);
    }

    /**
     * Persists the current position through the data manager, as the root layout also does on
     * detach.
     */
    public void savePosition() {
        dataManager.savePosition(positionX, positionY);
    }

    /**
     * Turns view reports into handler messages. Only the pairs below act; any other pair is
     * ignored.
     */
    @Override
    public void onStateChanged(STATE from, STATE to) {
        // Each finished hide, show or expand maps to its MSG_STATE_* message, and a finished fold
        // maps to MSG_STATE_HOVER_SHOWN plus a close callback.
        if (from == STATE.HIDING && to == STATE.HIDDEN)
            handler.sendEmptyMessage(MSG_STATE_HOVER_HIDDEN);
        else if (from == STATE.SHOWING && to == STATE.SHOWN)
            handler.sendEmptyMessage(MSG_STATE_HOVER_SHOWN);
        else if (from == STATE.EXPANDING && to == STATE.EXPANDED)
            handler.sendEmptyMessage(MSG_STATE_MENU_DONE);
        else if (from == STATE.FOLDING && to == STATE.NONE) {
            handler.sendEmptyMessage(MSG_STATE_HOVER_SHOWN);
            if (clickListener != null) {
                clickListener.OnMenuClose();
            }
        } else if ((from == STATE.HIDDEN || from == STATE.SHOWN || from == STATE.SHOWING || from == STATE.HIDING)
            && to == STATE.MOVING) {
            // The start of a drag is applied at once instead of being posted. The pending hide is
            // cancelled so the button is not hidden under the finger, and the source states
            // checked here are the ones changeState accepts for MOVING.
            handler.removeMessages(MSG_HOVER_HIDE);
            changeState(STATE.MOVING);
        } else if (from == STATE.MOVING && to == STATE.SHOWN) {
            // At the end of a drag, MSG_STATE_HOVER_SHOWN re-reads the position and restarts the
            // hide timer.
            handler.sendEmptyMessage(MSG_STATE_HOVER_SHOWN);
            GameStatUtils.doUserBehaviorStat(USER_BEHAVIOR_HOVER_MOVE);
        }
    }

    /**
     * Resets the gift entry and the operation bubble, then loads menu operations for the new user.
     * An empty qbId leaves everything reset.
     */
    @Override
    public void onLogin(String qbId,String qbOpenId ,String nickName) {
        // 礼品包默认为不显示
        mIsShowGiftButton = false;
        // Cleared before the request, so a stale gift url is not used while the new list is
        // loading.
        mGiftButtonClickUrl = "";
        dataManager.setOperationBubble(null);
        hoverButton.showRedDot(false);
        if(!TextUtils.isEmpty(qbId)&&dataManager != null){
            // Each list entry is handled in order. Gift entries set the url and the red dots, and
            // operation entries go through requestNewOperationMsg.
            dataManager.getMenuOperationInfo(startInfo.gameId, qbId, new ValueCallback<List<OptnMenuInfo>>(){
                @Override
                public void onReceiveValue(List<OptnMenuInfo> value) {
                    handleOperations(value);
                }

                public void handleOperations(List<OptnMenuInfo> operations){
                    if(operations != null && operations.size() > 0){
                        for(OptnMenuInfo info : operations){
                            if(info != null){
                                //礼品包
                                if(info.eMenuType == MENU_TYPE_GIFT){
                                    String giftUrl = info.sParam;
                                    // Example: with the url "a?nickname={nickname}" and nickname
                                    // "Tom Lee", the result is "a?nickname=Tom+Lee", since
                                    // URLEncoder encodes a space as '+'.
                                    if(giftUrl.contains("nickname={nickname}")){
                                        if(!TextUtils.isEmpty(nickName)){
                                            //礼品url中的{nickname}替换为编码后的昵称
                                            giftUrl = giftUrl.replace("{nickname}", URLEncoder.encode(nickName));
                                        }else{
                                            // An empty nickname removes the placeholder. A null
                                            // nickname fails both checks and leaves {nickname} in
                                            // the url.
                                            if("".equals(nickName)){
                                                giftUrl = giftUrl.replace("{nickname}", "");
                                            }
                                        }
                                    }
                                    mGiftButtonClickUrl = giftUrl;
                                    mIsShowGiftButton = true;
                                    mMenuView.showRedDot(GamePlayerMenuDataManager.MENU_ITEM_GIFT,true);
                                    hoverButton.showRedDot(true);
                                }
                                // 运营文案
                                else if (info.eMenuType == MENU_TYPE_OPERATION) {
                                    // Expiry is in seconds, so it is compared with the current
                                    // time in seconds. -1 means no expiry. Each unexpired entry
                                    // replaces the stored operation bubble, so the last one is the
                                    // one kept.
                                    if(info.lExpireTime >= System.currentTimeMillis() / 1000 || info.lExpireTime == -1){
                                        requestNewOperationMsg(info.eActionType, info.sShowText, info.lExpireTime, info.sParam);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Shared by this controller's state field and by the hover button and panel when they report
     * through onStateChanged.
     */
    public enum STATE {
        EXPANDING,
        EXPANDED,
        FOLDING,
        HIDING,
        HIDDEN,
        SHOWING,
        SHOWN,
        MOVING,
        NONE
    }
}
