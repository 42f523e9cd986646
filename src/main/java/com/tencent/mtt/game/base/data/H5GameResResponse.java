/*
 * Plain response holder; the version and validFlag are ints, and the zip URL and MD5 are strings.
 */
package com.tencent.mtt.game.base.data;

/**
 * H5游戏资源包信息回包
 */
public class H5GameResResponse {
    public int newResVer;
    public String newResZipUrl;
    public String newResZipMd5;
    public int validFlag;

    public H5GameResResponse() {
    }
}
