/*
 * UTF-8 URL encoding and decoding helpers. When the library call throws, for example on a
 * malformed escape while decoding, they return the input unchanged.
 */
package com.tencent.mtt.game.base.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class GameCommonUtils {

    public static String encodeURL(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
