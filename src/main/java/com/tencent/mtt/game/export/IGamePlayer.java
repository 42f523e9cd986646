/*
 * Contract for a game player: the host starts it with a run description, steers its lifecycle,
 * reads the running game, and plugs in services, local engines and a client extension.
 */
package com.tencent.mtt.game.export;

import android.os.Bundle;

import com.tencent.mtt.game.export.utils.info.GameInfo;

import org.json.JSONObject;

public interface IGamePlayer {

    void run(JSONObject runJson);

    void reset();

    void exit();

    JSONObject getRunningGame();

    void onHoverMenuStateChanged(boolean hoverMenuShow);

    GameInfo getGameInfo();

    void pause();

    void resume();

    void openGameTopicCircle();

    void doShare();

    IGamePlayerService getGamePlayerService();

    void setGamePlayerService(IGamePlayerService service);

    void useLocalEngine(String engineName, String url);

    void setGamePlayerClientExtension(IGamePlayerClientExtension extension);

    /**
     * Untyped extension point; which method names it accepts depends on the implementation.
     */
    Object invokeMiscMethod(String methodName, Bundle bundle);
}
