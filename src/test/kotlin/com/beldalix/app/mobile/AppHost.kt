/*
 * Runs the app as a live server inside a Robolectric test that never returns. host builds
 * MainActivity, takes the service intent it started and runs ControlService with that intent. It
 * then prints the WebView URL and the address the bridge reports. The endless loop plays the
 * platform's part: it advances the main looper and launches the app's own activities when they are
 * requested.
 */
package com.beldalix.app.mobile

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.beldalix.app.core.ControlService
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: the host that runs the app under Robolectric (`mvn test -Dtest=AppHost`) and keeps
 * serving until its process is ended. It does the host's part only: it starts what the app asks for.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun host() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = app.nextStartedService
        // create runs onCreate, which starts the HTTP server and schedules the lock refresh.
        Robolectric.buildService(ControlService::class.java, intent).create().startCommand(0, 1)
        val web = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge") as MainActivity.Bridge
        println("APPHOST started ${intent.component?.className}")
        println("APPHOST WebView loaded ${shadowOf(web).lastLoadedUrl}")
        println("APPHOST serving on http://127.0.0.1:${bridge.getServerPort()}/ (LAN ${bridge.getLocalIp()})")
        println("APPHOST pid=" + ProcessHandle.current().pid())
        while (true) {
            Thread.sleep(500)
            // Robolectric's main looper runs posted work only when idled. Idling it 500 ms at a
            // time lets scheduled callbacks, such as the 30-second refresh, fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            while (true) {
                val started = app.nextStartedActivity ?: break
                val name = started.component?.className ?: continue
                // Only the app's own activities are built; intents for other components are
                // dropped.
                if (!name.startsWith("com.beldalix.app.")) continue
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(name) as Class<out Activity>
                val activity = Robolectric.buildActivity(cls, started).setup().get()
                println("APPHOST opened $name: $activity")
            }
        }
    }
}
