package com.tencent.smtt.sdk;

/**
 * Stand-in for the X5 core's CookieManager: hands on to Android's own
 * android.webkit.CookieManager.
 */
public class CookieManager {

    private static final CookieManager INSTANCE = new CookieManager();

    public static CookieManager getInstance() {
        return INSTANCE;
    }

    public void removeAllCookie() {
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
    }
}
