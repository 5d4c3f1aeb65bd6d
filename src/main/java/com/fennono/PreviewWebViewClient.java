/*
 * Client for the preview WebView that runs an empty script after each page load and keeps the app
 * alive when the renderer process dies.
 */
package com.fennono;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// 预览容器的 WebViewClient。onPageFinished 为预留钩子，目前注入的是空实现。
class PreviewWebViewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView v, String url) {
        v.evaluateJavascript("(function(){ /* 保持空实现 */ })();", null);
    }

    /**
     * Returning true reports the loss as handled; this WebView can no longer be used afterwards.
     */
    @Override
    public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
        // WebView 渲染进程被系统杀时不让整个应用跟着崩
        return true;
    }
}
