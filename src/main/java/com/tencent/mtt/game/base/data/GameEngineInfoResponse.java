/*
 * Plain mutable holder for an engine plugin package; fields stay null or zero until filled.
 */
package com.tencent.mtt.game.base.data;

/**
 * 游戏引擎插件包：下载地址、版本、大小、MD5
 */
public class GameEngineInfoResponse {
    public String url;
    public String version;
    public long size;
    public String md5;

    public GameEngineInfoResponse() {
    }
}
