/*
 * Extends the player service with the running game's start info, the host-side client, and a
 * game's stored authorization.
 */
package com.tencent.mtt.game.export;

import com.tencent.mtt.game.export.gameservice.IGamePlayerDefaultServiceClient;
import com.tencent.mtt.game.export.utils.info.GameUserInfo;

public interface IGamePlayerDefaultService extends IGamePlayerService {

    void onGameStart(GameStartInfo startInfo);

    GameStartInfo getRunningGameInfo();

    IGamePlayerDefaultServiceClient getClientInHost();

    GameUserInfo getGameAuthInfo(String gameId);
}
