/*
 * Robolectric tests that check how the app starts and how its local control server behaves.
 * MainActivity should start ControlService and show the console in a WebView at loopback port
 * 8099, or its lock page when the rules leave nothing allowed. The page's JavaScript bridge should
 * report that same port and feed events into the API. The last test starts the service itself and
 * queries it over real HTTP. Each test calls freshApp first so state from earlier tests does not
 * leak in.
 */
package com.beldalix.app.mobile

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import com.beldalix.app.core.ControlService
import com.beldalix.app.call
import com.beldalix.app.core.http.ApiRouter
import com.beldalix.app.freshApp
import com.beldalix.app.text
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityStartsServiceAndLoadsConsole() {
        val app = freshApp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ControlService::class.java.name, shadowOf(app as android.app.Application).nextStartedService.component?.className)
        assertEquals("http://127.0.0.1:8099/", loadedUrl(activity))
    }

    @Test
    fun lockedWithNoGroupLeftOpensLockPage() {
        val app = freshApp()
        // With allow_only mode and max_groups at 0, no group is left, so startup loads /lock
        // instead of the root page.
        ApiRouter(app).call("POST", "/api/v1/rules", """{"schedule_mode":"allow_only","max_groups":"0"}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("http://127.0.0.1:8099/lock", loadedUrl(activity))
    }

    @Test
    fun backIsIgnoredAndBridgeServesThePage() {
        val app = freshApp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The back press should be swallowed, so the activity must not start finishing.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge") as MainActivity.Bridge
        assertEquals(URL(loadedUrl(activity)).port, bridge.getServerPort())
        bridge.logEvent("quiz_start", "开始一组 5 题")
        // An event logged through the bridge must appear in the events feed served by ApiRouter.
        assertTrue(ApiRouter(app).call("GET", "/api/v1/events").text.contains("开始一组 5 题"))
    }

    /**
     * Assumes the WebView is the first child of the content view, as MainActivity sets it up.
     */
    private fun loadedUrl(activity: Activity): String? =
        shadowOf(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView).lastLoadedUrl

    @Test
    fun serviceAnswersOverHttp() {
        freshApp()
        // Creating the service starts its HTTP server, and the finally block destroys it so the
        // port is freed for later tests.
        val svc = Robolectric.buildService(ControlService::class.java).create()
        try {
            fun get(path: String, token: String = ""): Pair<Int, String> {
                val c = URL("http://127.0.0.1:8099$path").openConnection() as HttpURLConnection
                if (token.isNotEmpty()) c.setRequestProperty("X-Token", token)
                val code = c.responseCode
                // HttpURLConnection throws from inputStream on error codes, so 4xx bodies are read
                // from errorStream.
                val text = (if (code < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
                return code to text
            }
            val (code, state) = get("/api/v1/state")
            assertEquals(200, code)
            assertTrue(JSONObject(state).has("locked"))
            assertEquals(404, get("/nothing/here").first)
            // Without an X-Token header the rules endpoint answers 401, while the same path with a
            // token answers 200.
            assertEquals(401, get("/api/v1/rules").first)
            assertEquals(200, get("/api/v1/rules", "123456").first)
        } finally {
            svc.destroy()
        }
    }
}
