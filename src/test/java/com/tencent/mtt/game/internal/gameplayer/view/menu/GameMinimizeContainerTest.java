/*
 * With the bed in environment mode 1, switching the player out of full screen adds a minimize
 * container to the window's decor view, pauses the engine and hides the menu. A tap on the
 * container reports to the min-button listener; switching back to full screen resumes the engine,
 * removes the container once its animations end and shows the menu again. advanceUntil steps the
 * looper until its condition holds.
 */
package com.tencent.mtt.game.internal.gameplayer.view.menu;

import static com.tencent.mtt.game.internal.gameplayer.view.menu.GamePlayerMenuTest.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.mtt.game.GameTestBed;
import com.tencent.mtt.game.internal.gameplayer.screen.GamePlayerScreenController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Environment mode 1, the minimize container follows the screen mode. */
@RunWith(RobolectricTestRunner.class)
public class GameMinimizeContainerTest {
    private static final String GAME = "10001";
    /**
     * View ids looked up on the decor view for the container and its tips.
     */
    private static final int ID_CONTAINER = 1000;
    private static final int ID_TIPS = 10001;

    private GameTestBed bed;

    @Before
    public void setUp() throws Exception {
        bed = new GameTestBed(1);
        bed.addGame(GAME, "engine_minimize");
        GamePlayerMenuTest.startWithMenu(bed, GAME);
    }

    @After
    public void tearDown() {
        bed.close();
    }

    @Test
    public void leavingFullScreenShowsIt_comingBackRemovesIt() {
        final View decor = bed.activity.getWindow().getDecorView();
        // The menu is the parent of the hover button; its visibility is checked against the screen
        // mode.
        final View menu = (View) bed.findView(GamePlayerMenuTest.ID_HOVER).getParent();
        List<Integer> clicks = new CopyOnWriteArrayList<Integer>();
        bed.view.setMinButtonClickListener(clicks::add);

        // The container is added, the engine paused and the menu hidden as soon as this returns.
        bed.view.swichScreenMode(1);
        View container = decor.findViewById(ID_CONTAINER);
        assertNotNull(container);
        assertTrue(bed.engine().paused);
        assertEquals(View.GONE, menu.getVisibility());
        // the button grows, then the tips open beside it
        assertTrue(advanceUntil(() -> decor.findViewById(ID_TIPS) != null
                && decor.findViewById(ID_TIPS).getAlpha() == 1f));

        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap; the listener gets the value
        // 1.
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(advanceUntil(() -> clicks.size() == 1));
        assertEquals(Integer.valueOf(1), clicks.get(0));

        bed.view.swichScreenMode(GamePlayerScreenController.SCREEN_MODE_FULLSCREEN);
        // The engine resumes at once, though the container lingers.
        assertFalse(bed.engine().paused);
        // removed a second later, after the tips fade and the button shrinks
        assertTrue(advanceUntil(() -> decor.findViewById(ID_CONTAINER) == null));
        assertEquals(View.VISIBLE, menu.getVisibility());
    }
}
