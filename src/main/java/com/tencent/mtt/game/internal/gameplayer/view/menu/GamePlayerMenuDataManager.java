/*
 * Builds the floating menu's fixed item list, converts the main button's position to and from a
 * stored form, holds the pending push and operation bubbles, and requests server-provided
 * operation menu items. Positions go through GameSettingManager as a side flag (0 left, 1 right)
 * plus a Y scaled to 0..10000 of the available height. Both directions read the available area
 * from the shared controller, so that area must be set before reading or saving. Saving runs on
 * GamePlayerAsyncWorkThread, while reading runs on the caller's thread. The push bubble relies
 * only on volatile, while operation bubble access is synchronized and expires lazily when read.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.data.OptnMenuInfo;
import com.tencent.mtt.game.base.data.OptnMenuReq;
import com.tencent.mtt.game.base.data.OptnMenuRsp;
import com.tencent.mtt.game.base.interfaces.IGameRequestCallback;
import com.tencent.mtt.game.base.thread.GamePlayerAsyncWorkThread;
import com.tencent.mtt.game.base.utils.GameResUtils;
import com.tencent.mtt.game.base.utils.GameWupRequestProxy;
import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.export.utils.info.GameMenuInfo;
import com.tencent.mtt.game.internal.gameplayer.disk.GameSettingManager;

import java.util.List;

/**
 * 负责菜单信息的获取和保存
 */
public class GamePlayerMenuDataManager
{

    public static final String TAG = GamePlayerMenuDataManager.class
            .getSimpleName();

    /** 用于标识不同的菜单项 */
    public static final String MENU_ITEM_MAIN = "main";
    public static final String MENU_ITEM_USERCENTER = "usercenter";
    public static final String MENU_ITEM_GIFT = "gift";
    public static final String MENU_ITEM_COMMUNITY = "community";
    public static final String MENU_ITEM_SHARE = "share";
    public static final String MENU_ITEM_EXIT = "exit";
    public static final String MENU_ITEM_MORE_GAME = "moregame";

    /** 游戏内悬游窗菜单项的id定义 */
    public static final int ID_SUB_BUTTON_USERCENTER = 1;
    public static final int ID_SUB_BUTTON_GIFT = 2;
    public static final int ID_SUB_BUTTON_COMMUNITY= 3;
    public static final int ID_SUB_BUTTON_SHARE = 4;
    public static final int ID_SUB_BUTTON_EXIT = 5;
    public static final int ID_SUB_BUTTON_MORE_GAME= 6;

    /** 菜单控制器 */
    private GamePlayerMenuController controller;
    /**
     * 暂存的PUSH信息，会显示在气泡中，只保存最后一条，新消息会覆盖老消息
     */
    private volatile Bubble pushBubble = null;
    /**
     * 暂存的运营气泡信息，会显示在气泡中，只保存一条，新消息会覆盖老消息
     */
    private volatile Bubble operationBubble = null;

    /**
     * One bubble's text, click action, target menu item and optional expiry; the same type carries
     * both push and operation bubbles, told apart by type.
     */
    public static class Bubble
    {
        public static final int TYPE_PUSH = 1;
        public static final int TYPE_OPERATION = 2;

        public int type;

        // 气泡展示的文字信息
        public String msg;
        // 该条PUSH绑定的点击事件
        public View.OnClickListener onClickListener;

        // 菜单项目标识
        public String menuItem;

        /**
         * 显示的过期时间，只有运营气泡会有过期时间 秒为单位
         */
        public long expireTime = -1;
    }

    /**
     * The controller supplies the available area that readPosition and savePosition scale against.
     */
    public GamePlayerMenuDataManager(GamePlayerMenuController controller)
    {
        this.controller = controller;
    }

    /**
     * 生成默认的悬游窗内容，使用本地图片和icon，不显示气泡
     */
    public GameMenuInfo getFixedGameMenuInfo(GameStartInfo startInfo)
    {
        GameMenuInfo fixedMenuInfo = new GameMenuInfo();
        // After reset, index starts one below the current title count, so the first added item
        // takes key titleMap.size(), e.g. key 0 if reset leaves the map empty.
        fixedMenuInfo.reset();

        // 该类型游戏不显示用户信息，社区，分享，退出
        boolean specialMenu = startInfo != null
                && startInfo.gameType == 10;

        // 获取菜单起始键值
        int index = fixedMenuInfo.titleMap.size() - 1;

        Bitmap bitmap;
        // 菜单项显示的文字信息
        String title;

        // Each item writes the same byte key into all five maps, keeping them aligned by key; the
        // order is user center, gift, community, share, more games, exit, giving six keys for a
        // normal game and two (gift, more games) for the special type.
        if (!specialMenu){
            //用户信息
            index++;
            title = GameResUtils.getString("game_player_menu_usercenter");
            bitmap = GameResUtils.getBitmap("game_player_game_usercenter");

            fixedMenuInfo.nameMap.put((byte) index, MENU_ITEM_USERCENTER);
            fixedMenuInfo.bitmapMap.put((byte) index, bitmap);
            fixedMenuInfo.titleMap.put((byte) index, title);
            // Fixed items carry an empty URL string rather than a link.
            fixedMenuInfo.urlMap.put((byte) index, "");
            fixedMenuInfo.typeMap.put((byte) index, ID_SUB_BUTTON_USERCENTER);
        }

        //礼包
        index++;
        bitmap = GameResUtils.getBitmap("game_player_game_gift");
        title = GameResUtils.getString("game_player_menu_gift");

        fixedMenuInfo.nameMap.put((byte) index, MENU_ITEM_GIFT);
        fixedMenuInfo.bitmapMap.put((byte) index, bitmap);
        fixedMenuInfo.titleMap.put((byte) index, title);
        fixedMenuInfo.urlMap.put((byte) index, "");
        fixedMenuInfo.typeMap.put((byte) index, ID_SUB_BUTTON_GIFT);

        if (!specialMenu) {
            //社区
            index++;
            title = GameResUtils.getString("game_player_menu_community");
            bitmap = GameResUtils.getBitmap("game_player_game_community");

            fixedMenuInfo.nameMap.put((byte) index, MENU_ITEM_COMMUNITY);
            fixedMenuInfo.bitmapMap.put((byte) index, bitmap);
            fixedMenuInfo.titleMap.put((byte) index, title);
            fixedMenuInfo.urlMap.put((byte) index, "");
            fixedMenuInfo.typeMap.put((byte) index, ID_SUB_BUTTON_COMMUNITY);
        }

        if (!specialMenu) {
            //分享
            index++;
            title = GameResUtils.getString("game_player_menu_share");
            bitmap = GameResUtils.getBitmap("game_player_game_share");

            fixedMenuInfo.nameMap.put((byte) index, MENU_ITEM_SHARE);
            fixedMenuInfo.bitmapMap.put((byte) index, bitmap);
            fixedMenuInfo.titleMap.put((byte) index, title);
            fixedMenuInfo.urlMap.put((byte) index, "");
            fixedMenuInfo.typeMap.put((byte) index, ID_SUB_BUTTON_SHARE);
        }

        //更多游戏
        index++;
        title = GameResUtils.getString("game_player_menu_more_game");
        bitmap = GameResUtils.getBitmap("game_player_game_more_game");

        fixedMenuInfo.nameMap.put((byte) index, MENU_ITEM_MORE_GAME);
        fixedMenuInfo.bitmapMap.put((byte) index, bitmap);
        fixedMenuInfo.titleMap.put((byte) index, title);
        fixedMenuInfo.urlMap.put((byte) index, "");
        fixedMenuInfo.typeMap.put((byte) index, ID_SUB_BUTTON_MORE_GAME);

        if (!specialMenu) {
            //退出
            index++;
            title = GameResUtils.getString("game_player_menu_exit");
            bitmap = GameResUtils.getBitmap("game_player_game_exit");

            fixedMenuInfo.nameMap.put((byte) index, MENU_ITEM_EXIT);
            fixedMenuInfo.bitmapMap.put((byte) index, bitmap);
            fixedMenuInfo.titleMap.put((byte) index, title);
            fixedMenuInfo.urlMap.put((byte) index, "");
            fixedMenuInfo.typeMap.put((byte) index, ID_SUB_BUTTON_EXIT);
        }
        return fixedMenuInfo;
    }

    /**
     * 读取游戏中心按钮主按钮位置信息
     */
    public Point readPosition()
    {
        // Starts at (-1, -1), and each axis keeps -1 when its stored value is out of range, so
        // callers can detect an invalid position per axis.
        Point position = new Point(-1, -1);

        Point savedPosition = GameSettingManager.getInstance().getHoverPosition();
        int savedX = savedPosition.x;
        int savedY = savedPosition.y;
        // 读取X位置 0=左 1=右
        if (savedX == 0
                || savedX == 1)
        {
            // The side flag maps to x 0 or to the area's right edge, e.g. flag 1 with right 1080
            // gives 1080.
            position.x = savedX * controller.getAvailableArea().right;
        }

        // 读取Y位置
        if (savedY >= 0 && savedY <= 10000)
        {
            // Scales stored ten-thousandths back to pixels of the area height, e.g. 2500 with
            // height 1920 gives 480; the area's top offset is not added.
            position.y = savedY * controller.getAvailableArea().height()
                    / 10000;
        }
        return position;
    }

    /**
     * 保存X坐标的位置信息， 1=右，0=左 （y轴为屏幕高度的1/10000，记录的值依然是按比例折算的值）<br>
     * 该函数将转交到异步线程中进行处理
     */
    public void savePosition(int x, int y)
    {
        // Only the side is kept for X: a point beyond half the area width stores 1, e.g. x 700
        // with width 1080 stores 1.
        final int side = x > controller.getAvailableArea().width() / 2 ? 1
                : 0;

        // Y becomes ten-thousandths of the area height, e.g. 480 of 1920 gives 2500; with zero
        // height the raw pixel value is stored so no division by zero occurs.
        final int rel = controller.getAvailableArea().height() != 0
                ? y * 10000
                        / controller.getAvailableArea().height()
                : y;

        // Both values are captured as finals before posting, so the write uses the area as it was
        // when the call was made.
        GamePlayerAsyncWorkThread.getInstance().post(new Runnable(){
            @Override
            public void run()
            {
                // 异步保存X坐标的位置信息 0=左 1=右
                GameSettingManager.getInstance().saveHoverPosition(side, rel);
            }

        });

    }

    /**
     * 设置一个待显示的PUSH
     */
    public void setPushBubble(Bubble push)
    {
        // Replaces any earlier push; unlike the operation bubble there is no synchronization and
        // no expiry check.
        pushBubble = push;
    }

    /**
     * 获取待显示的PUSH，返回null表示不需要显示PUSH气泡
     */
    public Bubble getPushBubble()
    {
        return pushBubble;
    }

    /**
     * 清除push信息，将不再显示该push
     */
    public void clearPushBubble()
    {
        pushBubble = null;
    }

    /**
     * 暂存一个运营气泡信息，只记录最新的一个，老的信息会被清除
     */
    public synchronized void setOperationBubble(Bubble operation)
    {
        // Synchronized with getOperationBubble so its check-and-clear cannot interleave with a new
        // bubble being set.
        operationBubble = operation;
    }

    /**
     * 获取当前的运营信息，返回null表示没有气泡需要显示
     */
    public synchronized Bubble getOperationBubble()
    {
        // 当operationBubble过期后 将返回null
        if (operationBubble != null
                && operationBubble.expireTime < System.currentTimeMillis() / 1000
                && operationBubble.expireTime != -1)
        {
            // Expiry is compared in seconds: a bubble whose expireTime is below the current epoch
            // second is dropped, and -1 means it never expires; e.g. expireTime 100 at second 101
            // clears the field itself, so later calls also get null.
            operationBubble = null;
        }
        return operationBubble;
    }

    /**
     * 获取悬游窗中需运营的菜单项信息
     */
    public void getMenuOperationInfo(String sAppid, String sQBID,
            ValueCallback<List<OptnMenuInfo>> callback)
    {
        // Builds the request from the given ids and the fixed platform value "ADR"; the result
        // arrives asynchronously through OptnMenuCallback.
        OptnMenuReq req = new OptnMenuReq();
        req.sAppid = sAppid;
        req.sQBID = sQBID;
        req.sPlatform = "ADR";

        OptnMenuCallback requestCallback = new OptnMenuCallback(callback);
        GameWupRequestProxy.requestOptnMenuInfo(req, false, requestCallback);
    }

    /**
     * Adapts the request callback to a ValueCallback: each of the three failure paths delivers
     * null and success delivers the response's menu list, so the caller must treat null as no
     * operation items.
     */
    private static class OptnMenuCallback
            implements IGameRequestCallback<OptnMenuReq, OptnMenuRsp>
    {
        private ValueCallback<List<OptnMenuInfo>> callback = null;

        public OptnMenuCallback(ValueCallback<List<OptnMenuInfo>> callback)
        {
            this.callback = callback;
        }

        @Override
        public void onServiceNotAvailable(OptnMenuReq req)
        {
            callback.onReceiveValue(null);
        }

        @Override
        public void onResponseFailed(OptnMenuReq req, int errCode,
                String error)
        {
            callback.onReceiveValue(null);
        }

        @Override
        public void onRequestFailed(OptnMenuReq req, int errCode,
                String error)
        {
            callback.onReceiveValue(null);
        }

        @Override
        public void onReceivedResult(OptnMenuReq req, OptnMenuRsp rsp)
        {
            // The list is passed on as received, with no copying or filtering here.
            callback.onReceiveValue(rsp.vMenuList);
        }
    }
}
