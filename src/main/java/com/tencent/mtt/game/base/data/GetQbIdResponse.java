/*
 * Plain response holder carrying only the returned qbId string.
 */
package com.tencent.mtt.game.base.data;

/**
 * qbId回包
 */
public class GetQbIdResponse {
    public String qbId;

    public GetQbIdResponse() {
    }
}
