package com.tencent.mtt.game.internal.gameplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mtt.game.export.IGamePlayerClient;
import com.tencent.mtt.game.stubs.StubViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The loading screen shows the texts of res/values/strings.xml for the engine load stages the
 * player reports, with the retry or close label of each error.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePlayerLoadingResourceTest {

    /**
     * Counts the retry calls the loading screen makes through the delegate.
     */
    private int mRetries;
    private final StubViewClient mViewClient = new StubViewClient();

    private final IGamePlayerClient.GameEngineLoaderDelegate mDelegate = new IGamePlayerClient.GameEngineLoaderDelegate() {
        @Override
        public void retry() {
            mRetries++;
        }

        @Override
        public void pauseDownload() {
        }
    };

    private GamePlayerViewImpl newView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GamePlayerViewImpl view = new GamePlayerViewImpl(activity);
        view.setGamePlayerViewClient(mViewClient);
        activity.setContentView(view);
        return view;
    }

    /**
     * Looks up the text by resource name, so the test follows strings.xml. An unknown name gives
     * id 0, and getString then throws.
     */
    private static String res(String name) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /** The shown TextView whose text starts with the given text (both trimmed), else null. */
    private static TextView findText(View v, String text) {
        // Only the view's own visibility is checked. Texts are trimmed because labels carry
        // padding spaces, e.g. " 重新加载 ".
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE
                && ((TextView) v).getText().toString().trim().startsWith(text.trim())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void engineDownloadErrorShowsErrorTextAndRetry() {
        GamePlayerViewImpl view = newView();

        // The download starts: engine name and size (5 MB) go into the downloading text.
        view.onGamePrepareProgress(2, 5 * 1024 * 1024, "cocos", mDelegate, null);
        String downloading = res("game_player_plugin_downloading").replace("$", "cocos").replace("@", "5.0");
        assertNotNull(findText(view, downloading));

        // The download fails: the error row with the retry label replaces the loading text.
        view.onGamePrepareProgress(-1, 0, "cocos", mDelegate, null);
        assertEquals(GamePlayerLoadingController.ErrorType.PLUGIN_LOAD_ERROR, view.loadingController.getErrorType());
        assertNull(findText(view, downloading));
        assertNotNull(findText(view, "游戏引擎加载失败"));
        TextView retry = findText(view, "重新加载");
        assertNotNull(retry);

        // Retry resumes the engine load through the player's delegate.
        retry.performClick();
        assertEquals(1, mRetries);

        // A game loading error then shows the plug-in error text from the resources.
        view.onGamePrepareProgress(-2, 0, "cocos", mDelegate, null);
        assertNotNull(findText(view, res("game_player_plugin_loading_error")));
        assertNotNull(findText(view, "重新加载"));
    }

    @Test
    public void noSpaceShowsResourceTextAndCloses() {
        GamePlayerViewImpl view = newView();

        // Download failure -10 reaches the view as stage -3, within a second of the install
        // stage 1, whose installing text must not replace the error.
        view.onGamePrepareProgress(1, 0, "cocos", mDelegate, null);
        view.onGamePrepareProgress(-3, 0, "cocos", mDelegate, null);
        // Running one second of delayed main-thread work lets any late installing text from stage
        // 1 run. The error must still be showing afterwards.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(findText(view, res("game_player_space_not_enough")));
        TextView close = findText(view, "关闭");
        assertNotNull(close);

        close.performClick();
        assertEquals(1, mViewClient.closes.size());
        // The close comes from the loading screen, so no game view was shown.
        assertFalse(mViewClient.closes.get(0).gameViewShown);
        // Closing never triggers a retry.
        assertEquals(0, mRetries);
    }
}
