package com.tencent.mtt.game.export;

/**
 * What a host gives to start a game by id.
 */
public class GameStartInfo {
    /**
     * All fields start unset: null strings, and 0 for gameType and sandboxEnv.
     */
    public String gameId;
    /** Channel the game was started from. */
    public String ch;
    /** Host data handed on to the game in the run description ("x5custom"). */
    public String customData;
    /** 10: a game whose menu shows no user center, community, share or exit. */
    public int gameType;
    /** 1: the game runs against the sandbox servers. */
    public int sandboxEnv;

    public GameStartInfo() {
    }
}
