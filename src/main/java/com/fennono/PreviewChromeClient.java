/*
 * Chrome client for a preview WebView that keeps new-window requests inside the same view and
 * copies page console output to logcat under the FennonoPreview tag.
 */
package com.fennono;

import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

// 预览容器的 WebChromeClient：<a target="_blank"> / window.open 请求新窗口时接住 onCreateWindow，
// 把目标 URL 直接 load 到当前预览里。
class PreviewChromeClient extends WebChromeClient {
    @Override
    public boolean onCreateWindow(WebView v, boolean isDialog, boolean isUser, Message msg) {
        // The URL comes from the hit test result rather than from msg, so msg is never used to
        // deliver a new view.
        WebView.HitTestResult hit = v.getHitTestResult();
        String url = hit == null ? null : hit.getExtra();
        if (url != null && url.length() > 0) { v.loadUrl(url); return true; }
        return false;   // 拿不到 URL 就不新开窗口
    }

    // 生成代码里的 console.log → Android logcat（adb logcat FennonoPreview:*）。
    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        if (cm == null) return false;
        Log.d("FennonoPreview", cm.message() + " (" + cm.sourceId() + ":" + cm.lineNumber() + ")");
        // Returning true marks the message handled.
        return true;
    }
}
