/*
 * Hosts a local web console in a full-screen WebView and makes sure the control service is started
 * before the page loads. onCreate starts the service, configures the WebView, exposes a Bridge to
 * page scripts as AndroidBridge, and then loads the path that startPage picks from the rule
 * engine's state. Through the Bridge, the page can read the port, find the device's LAN IPv4
 * address and write events to the database.
 */
package com.beldalix.app.mobile

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.beldalix.app.core.ControlService
import com.beldalix.app.core.Db
import com.beldalix.app.core.Repository
import com.beldalix.app.core.RuleEngine
import java.net.Inet4Address
import java.net.NetworkInterface

/** 主界面：以 WebView 承载本地 Web 控制台（127.0.0.1:8099），并启动前台控制服务。 */
class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 确保控制后端运行
        val svc = Intent(this, ControlService::class.java)
        // From Android O on, a service started this way must itself call startForeground soon
        // after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc) else startService(svc)

        web = WebView(this).also { setContentView(it) }
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
        }
        web.webViewClient = WebViewClient()
        web.addJavascriptInterface(Bridge(), "AndroidBridge")
        web.loadUrl("http://127.0.0.1:8099${startPage()}")
    }

    /** 启动页：已锁定且无需答题时进锁屏页，否则进首页；出错时进锁屏页 */
    private fun startPage(): String {
        return try {
            // Any exception, including one from opening the database, falls through to /lock.
            val st = RuleEngine(this, Repository(Db.get(this))).state()
            if (!st.optBoolean("locked") || st.optBoolean("needQuiz")) "/" else "/lock"
        } catch (e: Exception) { "/lock" }
    }

    override fun onBackPressed() {
        // 屏蔽返回键
    }

    inner class Bridge {
        /**
         * This is hard-coded and must stay equal to the 8099 used in loadUrl.
         */
        @JavascriptInterface fun getServerPort(): Int = 8099
        @JavascriptInterface
        fun getLocalIp(): String {
            try {
                val en = NetworkInterface.getNetworkInterfaces()
                while (en.hasMoreElements()) {
                    val n = en.nextElement()
                    // Interfaces that are down, loopback or virtual are skipped.
                    if (!n.isUp || n.isLoopback || n.isVirtual) continue
                    val addrs = n.inetAddresses
                    while (addrs.hasMoreElements()) {
                        val a = addrs.nextElement()
                        // This returns the first private-range IPv4 address (10/8, 172.16/12 or
                        // 192.168/16) found, so with several interfaces the enumeration order
                        // decides which one wins.
                        if (!a.isLoopbackAddress && a is Inet4Address && a.isSiteLocalAddress) {
                            return a.hostAddress ?: ""
                        }
                    }
                }
            } catch (_: Exception) { }
            // An empty string means no match was found or the enumeration threw.
            return ""
        }
        @JavascriptInterface fun logEvent(type: String, detail: String) {
            // Methods on a JavascriptInterface are called on a WebView background thread, not the
            // main thread.
            Db.get(applicationContext).logEvent(type, detail)
        }
    }
}
