/*
 * A WebView with a 6-pixel horizontal progress bar overlaid at its top-left, shown while a page
 * loads and hidden at 100%. It records the most recently constructed instance in a static field
 * for clearWebViewCache.
 */
package com.zenronix.hodo.palm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * 顶部带加载进度条的 WebView：启用 JavaScript，链接在本视图内打开。
 */
public class ProgressWebView extends WebView {

    /**
     * Each new instance overwrites this, so the static method acts only on the last one created.
     */
    private static ProgressWebView current;
    private final ProgressBar progressBar;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        current = this;
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 6, 0, 0));
        addView(progressBar);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells WebView the load is handled, since this line has already
                // started it.
                view.loadUrl(url);
                return true;
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        });
    }

    /** 清除网页缓存 */
    public static void clearWebViewCache() {
        if (current != null) {
            current.clearCache(true);
        }
    }
}
