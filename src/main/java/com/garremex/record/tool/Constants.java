/*
 * Holds shared string constants: a title key, a bundled asset page URL and a privacy policy URL.
 */
package com.garremex.record.tool;

public class Constants {
    public static final String WEBURL_TITLE = "weburl_title";
    public static final String WEBURL_USERXY = "file:///android_asset/mment.html";
    public static final String WEBURL_PRIVATE = "https://privacy.example/doc/policy";
}
