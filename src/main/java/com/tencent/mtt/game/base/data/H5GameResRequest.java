/*
 * Plain request holder; localResVer is the caller's int resource version.
 */
package com.tencent.mtt.game.base.data;

/**
 * H5游戏资源包信息请求
 */
public class H5GameResRequest {
    public String appId;
    public int localResVer;
    public String resName;

    public H5GameResRequest() {
    }
}
