/*
 * Checks that starting a game through GamePlayerViewImpl writes its start statistic to the log
 * under GamePlayerStatistics.TAG, carrying the game id and channel taken from GameStartInfo. The
 * test runs the view, drains the main looper so posted work runs, then filters the log lines
 * Robolectric captured by a fixed text.
 */
package com.tencent.mtt.game.export.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.mtt.game.export.GameStartInfo;
import com.tencent.mtt.game.internal.gameplayer.view.GamePlayerViewImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Statistics become log lines holding the registered game, channel and openid.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePlayerStatisticsTest {

    /**
     * Returns every message logged under the statistics tag that contains part, in logged order;
     * ShadowLog keeps the logs for the whole test.
     */
    private static List<String> statLines(String part) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GamePlayerStatistics.TAG)) {
            if (item.msg.contains(part)) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    @Test
    public void gameStartIsOneLogLineWithGameAndChannel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GamePlayerViewImpl view = new GamePlayerViewImpl(activity);
        activity.setContentView(view);

        GameStartInfo startInfo = new GameStartInfo();
        startInfo.gameId = "game42";
        startInfo.ch = "ch7";
        view.run(startInfo);
        // Runs the tasks that run posted to the main looper, so the statistic is logged before the
        // checks.
        ShadowLooper.idleMainLooper();

        // The start trigger (event 10, result 2) registers the game and channel first.
        List<String> lines = statLines("quality appId= eventType=10 eventResult=2 ");
        // Exactly one matching line: a repeated start report fails here, and the list itself is
        // the failure message.
        assertEquals(lines.toString(), 1, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains(" gameId=game42 "));
        // Only the openid key is matched, not its value.
        assertTrue(lines.get(0), lines.get(0).contains("| game=game42 channel=ch7 openid="));
    }
}
