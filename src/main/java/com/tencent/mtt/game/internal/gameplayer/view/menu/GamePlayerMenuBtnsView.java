/*
 * Shows a floating game-player menu: a main button that, when expanded, fans a column of sub
 * buttons with text titles up or down from its position, and folds them back under it. expand()
 * rebuilds the visible item lists and posts a message so the handler sets EXPANDING and lays out
 * on the main looper; fold() posts the FOLDING message and reuses the lists from the last expand.
 * Each layout creates a MultiAnimationObserver expecting two ends per visible item, and when all
 * arrive it posts EXPANDED, or clears and hides the view and posts NONE. The state listener hears
 * only real changes, and taps clear a button's red dot before reaching the external click
 * listener.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mtt.game.base.utils.GameDeviceUtils;
import com.tencent.mtt.game.base.utils.GameResUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GamePlayerMenuBtnsView
  extends RelativeLayout
  implements View.OnClickListener
{
  private Activity activity;
  private OnMenuStateChangedListener stateListener;
  /**
   * Changed only through setState, which the handler calls on the main looper.
   */
  private GamePlayerMenuController.STATE state = GamePlayerMenuController.STATE.NONE;
  private View.OnClickListener clickListener;
  private MenuButtonView mainButton;
  private List<MenuButtonView> subButtons;
  private List<MenuButtonView> visibleButtons;
  private List<TextView> subTitles;
  private List<TextView> visibleTitles;
  private int mainButtonSize = GameDeviceUtils.dip2px(44);
  private int subButtonSize = GameDeviceUtils.dip2px(30);
  private int bottomMargin = GameDeviceUtils.dip2px(11);
  private int buttonSpace = GameDeviceUtils.dip2px(11);
  private int titleTextSize = GameDeviceUtils.dip2px(13);
  private int titlePadding = GameDeviceUtils.dip2px(4);
  private int titleWidth = GameDeviceUtils.dip2px(150);
  /**
   * Equal to the sub button size, so each title row is exactly as tall as the button it sits
   * beside.
   */
  private int titleHeight = this.subButtonSize;
  /**
   * Base step in milliseconds; per-item delays and durations are multiples of it, so the third
   * item expanding downward gets 150 ms for both.
   */
  private final long stepDuration = 50L;
  GamePlayerMenuController controller;
  /**
   * Replaced on every expand and fold; the animator listeners read this field, so their ends count
   * against whichever observer is current.
   */
  MultiAnimationObserver animationObserver;
  /**
   * Messages 1 and 2 start expanding and folding; 11 and 12 mark their ends. Posting to the main
   * looper keeps state changes and layout on the UI thread whatever thread calls expand or fold.
   */
  Handler handler = new Handler(Looper.getMainLooper())
  {
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
      case 1: 
        GamePlayerMenuBtnsView.this.setState(GamePlayerMenuController.STATE.EXPANDING);
        GamePlayerMenuBtnsView.this.layoutExpanded();
        break;
      case 2: 
        GamePlayerMenuBtnsView.this.setState(GamePlayerMenuController.STATE.FOLDING);
        GamePlayerMenuBtnsView.this.layoutFolded();
        break;
      case 11: 
        GamePlayerMenuBtnsView.this.setState(GamePlayerMenuController.STATE.EXPANDED);
        break;
      case 12: 
        GamePlayerMenuBtnsView.this.setState(GamePlayerMenuController.STATE.NONE);
      }
      super.handleMessage(msg);
    }
  };
  
  public GamePlayerMenuBtnsView(Activity activity, GamePlayerMenuController controller)
  {
    super(activity);
    this.activity = activity;
    this.controller = controller;
    this.subButtons = Collections.synchronizedList(new ArrayList<>());
    this.subTitles = Collections.synchronizedList(new ArrayList<>());
    initMainButton();
  }
  
  /**
   * subButtons and subTitles are parallel by index, so the title at index i is kept or skipped
   * together with the button at i. Gift and more-game items are dropped when the controller's
   * flags say to hide them.
   */
  public List<MenuButtonView> prepareMenuItems()
  {
    this.visibleButtons = Collections.synchronizedList(new ArrayList<>());
    this.visibleTitles = Collections.synchronizedList(new ArrayList<>());
    for (int i = 0; i < this.subButtons.size(); i++)
    {
      MenuButtonView view = this.subButtons.get(i);
      if ((!GamePlayerMenuBtnsView.this.controller.mIsShowGiftButton) && (GamePlayerMenuDataManager.MENU_ITEM_GIFT.equals(view.getMenuItem()))) {
        continue;
      }
      if ((!GamePlayerMenuBtnsView.this.controller.mIsShowMoreGameButton) && (GamePlayerMenuDataManager.MENU_ITEM_MORE_GAME.equals(view.getMenuItem()))) {
        continue;
      }
      this.visibleButtons.add(view);
      this.visibleTitles.add(this.subTitles.get(i));
    }
    return this.visibleButtons;
  }
  
  public void expand()
  {
    prepareMenuItems();
    this.handler.sendEmptyMessage(1);
  }
  
  public void fold()
  {
    this.handler.sendEmptyMessage(2);
  }
  
  /**
   * Inserts into both parallel lists at the same position, which must lie within 0 to the current
   * size. Title size and padding are read now, so the title setters affect only buttons added
   * afterwards.
   */
  public GamePlayerMenuBtnsView addSubButton(int position, int id, Bitmap bitmap, String title, String menuItem)
  {
    MenuButtonView view = new MenuButtonView(this.activity);
    view.setImageBitmap(bitmap);
    view.setId(id);
    view.setMenuItem(menuItem);
    view.setOnClickListener(this);
    view.setButtonSize(this.subButtonSize);
    this.subButtons.add(position, view);
    TextView titleView = new TextView(this.activity);
    titleView.setSingleLine();
    titleView.setText(title);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    titleView.setEms(10);
    titleView.setTextColor(Color.WHITE);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.titleTextSize);
    titleView.setPadding(this.titlePadding, 0, this.titlePadding, 0);
    titleView.setLayoutParams(new RelativeLayout.LayoutParams(this.titleWidth, this.titleHeight));
    this.subTitles.add(position, titleView);
    return this;
  }
  
  public void setMainButtonId(int id)
  {
    this.mainButton.setId(id);
  }
  
  /**
   * Resizes only the main button; sub buttons keep subButtonSize.
   */
  public GamePlayerMenuBtnsView setButtonSize(int dpSize)
  {
    this.mainButtonSize = GameDeviceUtils.dip2px(dpSize);
    this.mainButton.setButtonSize(this.mainButtonSize);
    return this;
  }
  
  /**
   * Takes effect at the next expand layout.
   */
  public GamePlayerMenuBtnsView setButtonSpace(int dpSpace)
  {
    this.buttonSpace = GameDeviceUtils.dip2px(dpSpace);
    return this;
  }
  
  public GamePlayerMenuBtnsView setButtonTitleSize(int dpSize)
  {
    this.titleTextSize = GameDeviceUtils.dip2px(dpSize);
    return this;
  }
  
  public GamePlayerMenuBtnsView setButtonTitlePadding(int dpPadding)
  {
    this.titlePadding = GameDeviceUtils.dip2px(dpPadding);
    return this;
  }
  
  public void setOnStateChangedListener(OnMenuStateChangedListener listener)
  {
    this.stateListener = listener;
  }
  
  public void setOnClickListener(View.OnClickListener l)
  {
    // The main and sub buttons keep this view as their click handler, which clears a red dot and
    // then passes the tap to the given listener.
    this.clickListener = l;
    this.mainButton.setOnClickListener(this);
    for (MenuButtonView mv : this.subButtons) {
      mv.setOnClickListener(this);
    }
  }
  
  /**
   * Iterating a synchronized list requires holding its lock. Only the first button with a matching
   * item is updated, and a null or empty item does nothing.
   */
  public void showRedDot(String menuItem, boolean show)
  {
    if (!TextUtils.isEmpty(menuItem)) {
      synchronized (this.subButtons) {
        for (MenuButtonView mv : this.subButtons) {
          if (menuItem.equals(mv.getMenuItem()))
          {
            mv.showRedDot(show);
            return;
          }
        }
      }
    }
  }
  
  private void initMainButton()
  {
    this.mainButton = new MenuButtonView(this.activity);
    this.mainButton.setOnClickListener(this);
    this.mainButton.setButtonSize(this.mainButtonSize);
    this.mainButton.setImageBitmap(GameResUtils.getBitmap("game_player_hover"));
  }
  
  /**
   * Places the menu from the controller's current position, opening upward when the main button is
   * in the lower half of the area and downward otherwise.
   */
  void layoutExpanded()
  {
    removeAllViews();
    setVisibility(View.VISIBLE);
    
    // With default sizes and three visible items: 44 + 30*3 + 11*2 + 11 = 167 dp. With no items
    // the space term is negative, giving 44 + 0 - 11 + 11 = 44.
    int menuHeight = this.mainButtonSize + this.subButtonSize * this.visibleButtons.size() + this.buttonSpace * (this.visibleButtons.size() - 1) + this.bottomMargin;
    

    boolean verticalDirection = this.controller.getY() > this.controller.getAvailableArea().bottom / 2;
    // True in the right half, which puts titles on the left of the buttons.
    boolean horizontalDirection = this.controller.getX() > this.controller.getAvailableArea().right / 2;
    // Property animations are unavailable below API 11, so items are placed directly there
    boolean noAnimation = GameDeviceUtils.getSdkVersion() < 11;
    
    int size = this.visibleButtons.size();
    int x = this.controller.getX();int y = this.controller.getY();
    if (verticalDirection)
    {
      // Opening upward near the top, y becomes menuHeight minus the main button size, which puts
      // the topmost item at exactly 0; it is then limited so the main button stays above the
      // bottom.
      if (this.controller.getY() < menuHeight)
      {
        y = menuHeight - this.mainButtonSize;
        if (y > this.controller.getAvailableArea().bottom) {
          y = this.controller.getAvailableArea().bottom - this.mainButtonSize;
        }
      }
    }
    else if (this.controller.getY() + menuHeight > this.controller.getAvailableArea().bottom)
    {
      // Opening downward past the bottom, the main button moves up so the whole menu fits, but
      // never above 0.
      y = this.controller.getAvailableArea().bottom - menuHeight;
      if (y < 0) {
        y = 0;
      }
    }
    // Reports the adjusted position so the controller can update its stored position.
    this.controller.onMove(x, y);
    

    // Centres sub buttons on the main button; with defaults the offset is (44 - 30) / 2 = 7 dp.
    int subX = x + (this.mainButtonSize - this.subButtonSize) / 2;
    int subY = y + (this.mainButtonSize - this.subButtonSize) / 2;
    

    // Two ends per item: the button's slide and the title's fade.
    this.animationObserver = new MultiAnimationObserver(size * 2, new MultiAnimationObserver.OnMultiAnimationListener()
    {
      public void onMultiAnimationEnd()
      {
        GamePlayerMenuBtnsView.this.handler.sendEmptyMessage(11);
      }
    });
    // All items start stacked under the main button and slide out from there.
    ViewCompat.setTranslationX(this.mainButton, x);
    ViewCompat.setTranslationY(this.mainButton, y);
    for (MenuButtonView button : this.visibleButtons)
    {
      ViewCompat.setTranslationX(button, subX);
      ViewCompat.setTranslationY(button, subY);
    }
    if (horizontalDirection) {
      for (TextView title : this.visibleTitles)
      {
        // Titles end at the button's left edge, with the text right-aligned so it hugs the
        // button.
        ViewCompat.setTranslationX(title, subX - title.getLayoutParams().width);
        title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        ViewCompat.setAlpha(title, 0.0F);
      }
    } else {
      for (TextView title : this.visibleTitles)
      {
        // Titles start at the button's right edge.
        ViewCompat.setTranslationX(title, subX + this.subButtonSize);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        ViewCompat.setAlpha(title, 0.0F);
      }
    }
    // Items nearer the main button are added later, so they draw over farther ones while sliding;
    // the main button is added last so it is on top.
    if (!verticalDirection) {
      for (int i = size - 1; i >= 0; i--)
      {
        addView(this.visibleTitles.get(i));
        addView(this.visibleButtons.get(i));
      }
    } else {
      for (int i = 0; i < size; i++)
      {
        addView(this.visibleTitles.get(i));
        addView(this.visibleButtons.get(i));
      }
    }
    addView(this.mainButton);
    int startY;
    if (!noAnimation)
    {
      Animator.AnimatorListener animatorListener = new Animator.AnimatorListener()
      {
        public void onAnimationStart(Animator animation) {}
        
        public void onAnimationRepeat(Animator animation) {}
        
        public void onAnimationEnd(Animator animation)
        {
          if (GamePlayerMenuBtnsView.this.animationObserver != null) {
            GamePlayerMenuBtnsView.this.animationObserver.countOneEnd();
          }
        }
        
        public void onAnimationCancel(Animator animation) {}
      };
      if (!verticalDirection) {
        for (int i = 0; i < size; i++)
        {
          // Reduces to y + mainButtonSize + bottomMargin + i * (subButtonSize + buttonSpace); with
          // defaults and y = 100 dp, item 0 lands at 155 and item 1 at 196.
          startY = subY - (this.mainButtonSize - this.subButtonSize) / 2 + this.mainButtonSize + this.subButtonSize * i + this.bottomMargin + this.buttonSpace * i;
          
          // Farther items take longer, and each title fades in after its button's travel time.
          long delay = (i + 1) * this.stepDuration;
          long duration = (i + 1) * this.stepDuration;
          animateExpand(i, duration, delay, startY, animatorListener);
        }
      } else {
        for (int i = size - 1; i >= 0; i--)
        {
          // Mirror of the downward case: the nearest item (i = size - 1) lands at y -
          // subButtonSize - bottomMargin, e.g. 300 - 30 - 11 = 259 dp with defaults.
          startY = subY + (this.mainButtonSize - this.subButtonSize) / 2 - this.mainButtonSize - this.subButtonSize * (size - i - 1) - this.bottomMargin - this.buttonSpace * (size - i - 1);
          
          long delay = (size - i) * this.stepDuration;
          long duration = (size - i) * this.stepDuration;
          animateExpand(i, duration, delay, startY, animatorListener);
        }
      }
    }
    else if (!verticalDirection) {
      // Without animation, items go straight to the same positions the animated path uses.
      for (int i = 0; i < size; i++)
      {
        startY = subY - (this.mainButtonSize - this.subButtonSize) / 2 + this.mainButtonSize + this.subButtonSize * i + this.bottomMargin + this.buttonSpace * i;
        placeExpanded(i, startY);
      }
    } else {
      for (int i = size - 1; i >= 0; i--)
      {
        startY = subY + (this.mainButtonSize - this.subButtonSize) / 2 - this.mainButtonSize - this.subButtonSize * (size - i - 1) - this.bottomMargin - this.buttonSpace * (size - i - 1);
        placeExpanded(i, startY);
      }
    }
  }
  
  /**
   * X is already set, so the button slides vertically only and starts at once. The title jumps to
   * its final row and fades in for one step after the delay. Both animators share listener l, so
   * each reports one end.
   */
  private void animateExpand(int position, long duration, long delay, int translationY, Animator.AnimatorListener l)
  {
    MenuButtonView button = this.visibleButtons.get(position);
    TextView title = this.visibleTitles.get(position);
    button.setVisibility(View.VISIBLE);
    button.animate().setDuration(duration).setInterpolator(new LinearInterpolator()).translationY(translationY).setStartDelay(0L).setListener(l).start();
    
    ViewCompat.setTranslationY(title, translationY);
    title.setVisibility(View.VISIBLE);
    title.animate().setDuration(this.stepDuration).setInterpolator(new LinearInterpolator()).alpha(1.0F).setStartDelay(delay).setListener(l).start();
  }
  
  /**
   * Reports both ends by hand so the observer reaches the same total as the animated path and
   * still posts EXPANDED.
   */
  private void placeExpanded(int position, int y)
  {
    MenuButtonView button = this.visibleButtons.get(position);
    TextView title = this.visibleTitles.get(position);
    button.setVisibility(View.VISIBLE);
    ViewCompat.setTranslationY(button, y);
    
    ViewCompat.setTranslationY(title, y);
    title.setVisibility(View.VISIBLE);
    ViewCompat.setAlpha(title, 1.0F);
    
    this.animationObserver.countOneEnd();
    this.animationObserver.countOneEnd();
  }
  
  /**
   * Folds toward wherever the main button currently sits, read from its translation.
   */
  void layoutFolded()
  {
    boolean noAnimation = GameDeviceUtils.getSdkVersion() < 11;
    
    int size = this.visibleButtons.size();
    int x = (int)ViewCompat.getTranslationX(this.mainButton);
    int y = (int)ViewCompat.getTranslationY(this.mainButton);
    int subX = x + (this.mainButtonSize - this.subButtonSize) / 2;
    int subY = y + (this.mainButtonSize - this.subButtonSize) / 2;
    

    // Once every item has folded, the children are removed and the view hidden before NONE is
    // posted.
    this.animationObserver = new MultiAnimationObserver(size * 2, new MultiAnimationObserver.OnMultiAnimationListener()
    {
      public void onMultiAnimationEnd()
      {
        GamePlayerMenuBtnsView.this.removeAllViews();
        GamePlayerMenuBtnsView.this.setVisibility(View.GONE);
        GamePlayerMenuBtnsView.this.handler.sendEmptyMessage(12);
      }
    });
    if (!noAnimation)
    {
      // Checks whether the first visible item lies below the main button, meaning the menu opened
      // downward; it is false when there are no items.
      boolean verticalDirection = (size > 0) && (ViewCompat.getTranslationY(this.visibleButtons.get(0)) > subY);
      if (verticalDirection) {
        // Farther items start first and all arrive together: with three items, item 2 starts at 0
        // ms and runs 150 ms, while item 0 starts at 100 ms and runs 50 ms.
        for (int i = size - 1; i >= 0; i--) {
          animateFold(i, (i + 1) * this.stepDuration, this.stepDuration * (size - i - 1), subX, subY);
        }
      } else {
        for (int i = 0; i < size; i++) {
          // Here item 0 is farthest: it starts at 0 ms, item i waits i steps, and every item ends
          // after size steps.
          animateFold(i, this.stepDuration * (size - i), this.stepDuration * i, subX, subY);
        }
      }
    }
    else if (this.animationObserver != null) {
      this.animationObserver.addFinished(size * 2);
    }
  }
  
  /**
   * Sets no listener; each view's animator keeps the one set during expand, and that listener
   * counts these ends against the fold observer. The button moves back on both axes, and the title
   * fades out over one step starting with it.
   */
  private void animateFold(int position, long duration, long delay, int subX, int subY)
  {
    MenuButtonView button = this.visibleButtons.get(position);
    TextView title = this.visibleTitles.get(position);
    button.animate().setDuration(duration).setInterpolator(new LinearInterpolator()).translationX(subX).translationY(subY).setStartDelay(delay).start();
    title.animate().setDuration(this.stepDuration).setInterpolator(new LinearInterpolator()).alpha(0.0F).setStartDelay(delay).start();
  }
  
  /**
   * Ignores a repeat of the current state; the listener receives the old state, then the new one.
   */
  void setState(GamePlayerMenuController.STATE newState)
  {
    if (this.state != newState)
    {
      GamePlayerMenuController.STATE old = this.state;
      this.state = newState;
      if (this.stateListener != null) {
        this.stateListener.onStateChanged(old, this.state);
      }
    }
  }
  
  /**
   * Covers the main button too, since it is also a MenuButtonView.
   */
  public void onClick(View v)
  {
    if ((v instanceof MenuButtonView)) {
      ((MenuButtonView)v).showRedDot(false);
    }
    if (this.clickListener != null) {
      this.clickListener.onClick(v);
    }
  }
  
  /**
   * An image button that carries a menu item key and can draw a small red dot near a top corner.
   */
  public class MenuButtonView
    extends ImageView
  {
    private String menuItem = null;
    /**
     * Starts at the main button size; sub buttons override it through setButtonSize.
     */
    private int buttonSize = GamePlayerMenuBtnsView.this.mainButtonSize;
    private Paint dotPaint = new Paint();
    /**
     * Written by showRedDot, which may run off the UI thread, and read in onDraw on the UI thread.
     */
    private volatile boolean showDot;
    
    public MenuButtonView(Activity activity)
    {
      super(activity);
      setWillNotDraw(false);
    }
    
    protected void onDraw(Canvas canvas)
    {
      super.onDraw(canvas);
      if (this.showDot)
      {
        float circleCenterX = 0.0F;float circleCenterY = 0.0F;
        // In the right half of the area the dot goes top-left, otherwise top-right. For a 100 px
        // button the centre is (14, 14) or (85, 14).
        if (ViewCompat.getTranslationX(this) > GamePlayerMenuBtnsView.this.controller.getAvailableArea().width() / 2)
        {
          circleCenterX = (int)(this.buttonSize * 0.146D);
          circleCenterY = (int)(this.buttonSize * 0.146D);
        }
        else
        {
          circleCenterX = (int)(this.buttonSize - this.buttonSize * 0.146D);
          circleCenterY = (int)(this.buttonSize * 0.146D);
        }
        this.dotPaint.setColor(Color.RED);
        this.dotPaint.setAntiAlias(true);
        canvas.drawCircle(circleCenterX, circleCenterY, GameDeviceUtils.dip2px(3), this.dotPaint);
      }
    }
    
    /**
     * Keeps the stored size in step with a square layout, so the dot position matches the drawn
     * size.
     */
    public void setButtonSize(int size)
    {
      this.buttonSize = size;
      setLayoutParams(new RelativeLayout.LayoutParams(size, size));
    }
    
    public void setMenuItem(String menuItem)
    {
      this.menuItem = menuItem;
    }
    
    public String getMenuItem()
    {
      return this.menuItem;
    }
    
    public void showRedDot(boolean show)
    {
      this.showDot = show;
      postInvalidate();
    }
  }
  
  /**
   * Counts animation ends and calls its listener when the expected total is reached, then resets
   * to 0.
   */
  private static class MultiAnimationObserver
  {
    private volatile int totalCount;
    private volatile int finishedCount;
    private OnMultiAnimationListener endListener;
    
    public MultiAnimationObserver(int count, OnMultiAnimationListener l)
    {
      this.totalCount = count;
      this.finishedCount = 0;
      this.endListener = l;
    }
    
    /**
     * An exact-equality check, so the listener fires once, when the count reaches the total.
     */
    public void countOneEnd()
    {
      this.finishedCount += 1;
      if (this.finishedCount == this.totalCount)
      {
        if (this.endListener != null) {
          this.endListener.onMultiAnimationEnd();
        }
        resetCount();
      }
    }
    
    /**
     * Uses >=, so a batch that overshoots the total still fires.
     */
    public void addFinished(int num)
    {
      this.finishedCount += num;
      if (this.finishedCount >= this.totalCount)
      {
        if (this.endListener != null) {
          this.endListener.onMultiAnimationEnd();
        }
        resetCount();
      }
    }
    
    public void resetCount()
    {
      this.finishedCount = 0;
    }
    
    public static interface OnMultiAnimationListener
    {
      public void onMultiAnimationEnd();
    }
  }
}
