/*
 * Shows a full-screen WebView over the keyguard that loads the /lock page from a local HTTP port
 * and keeps the screen on. The back key is consumed.
 */
package com.beldalix.app.core

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 锁屏时叠到最前面的全屏 Activity，加载本地 /lock 页面。
 * 拦截「返回键」：孩子敲返回也无效。
 */
class LockActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // KEEP_SCREEN_ON | SHOW_WHEN_LOCKED | DISMISS_KEYGUARD
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )
        web = WebView(this)
        setContentView(web)
        // The lock page needs JavaScript and DOM storage. File access stays off because the
        // content comes over HTTP.
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = false
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        web.webViewClient = WebViewClient()
        web.loadUrl("http://127.0.0.1:8099/lock")
    }

    /**
     * Not calling super means back never finishes this activity.
     */
    override fun onBackPressed() {
        // 拦截返回键
    }

    override fun onPause() {
        super.onPause()
        // 被切到后台时由无障碍服务重新拉起
    }
}
