/*
 * Drives DeviceAdminActivity, LockActivity and LockAccessibilityService under Robolectric and
 * checks their effects through ApiRouter. Each test starts from freshApp, so neither the database
 * nor LockGate carries state over from earlier tests.
 */
package com.beldalix.app.core

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.webkit.WebView
import com.beldalix.app.call
import com.beldalix.app.core.http.ApiRouter
import com.beldalix.app.freshApp
import com.beldalix.app.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidPartsTest {
    private lateinit var context: Context
    private lateinit var api: ApiRouter

    @Before
    fun setUp() {
        context = freshApp()
        api = ApiRouter(context)
    }

    @Test
    fun deviceAdminActivityAsksForActivationAndLogsTheResult() {
        val controller = Robolectric.buildActivity(DeviceAdminActivity::class.java).setup()
        val activity = controller.get()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.action)
        assertTrue(request.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION)!!.isNotEmpty())
        // A cancelled request returns RESULT_CANCELED, which is 0, so the logged event reads
        // result=0.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
        assertTrue(api.call("GET", "/api/v1/events").text.contains("device admin request result=0"))

        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Once the admin is active, the activity finishes at once and never asks again.
        shadowOf(dpm).setActiveAdmin(ComponentName(context, AdminReceiver::class.java))
        val active = Robolectric.buildActivity(DeviceAdminActivity::class.java).setup().get()
        assertTrue(active.isFinishing)
        assertNull(shadowOf(active).nextStartedActivityForResult)
    }

    @Test
    fun lockActivityShowsLockPageAndIgnoresBack() {
        val activity = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        val web = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("http://127.0.0.1:8099/lock", shadowOf(web).lastLoadedUrl)
        // Back is swallowed, so it does not close the lock screen.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun accessibilityServiceLocksOtherAppsOnlyOnFreshState() {
        val service = Robolectric.buildService(LockAccessibilityService::class.java).create().get()
        val app = shadowOf(context as Application)
        // Sends a window-change event for pkg and reports whether the service started
        // LockActivity. Earlier started activities are cleared first, so each call sees only its
        // own.
        fun open(pkg: String): Boolean {
            app.clearNextStartedActivities()
            service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
            val started = app.nextStartedActivity ?: return false
            assertEquals(LockActivity::class.java.name, started.component?.className)
            return true
        }
        // allow_only with no unlock session means locked. The following state call copies that
        // result into LockGate along with a fresh lastUpdate.
        api.call("POST", "/api/v1/rules", """{"schedule_mode":"allow_only"}""")
        api.call("GET", "/api/v1/state")
        assertTrue(open("com.example.video"))
        assertEquals(AccessibilityService.GLOBAL_ACTION_HOME, shadowOf(service).globalActionsPerformed.last())
        // Settings is locked too, while this app, other com.beldalix packages and the system UI
        // stay reachable.
        assertTrue(open("com.android.settings"))
        assertFalse(open(context.packageName))
        assertFalse(open("com.beldalix.other"))
        assertFalse(open("com.android.systemui"))

        // LockGate was last refreshed 121 s ago, so the service treats the state as stale and lets
        // apps open even though shouldLock is still set.
        LockGate.lastUpdate = System.currentTimeMillis() - 121_000
        assertFalse(open("com.example.video"))

        api.call("GET", "/api/v1/state")
        // After a 5-minute bypass, a lock command sets shouldLock again, yet the app still opens
        // because the running bypass takes precedence.
        api.call("POST", "/api/v1/bypass", """{"minutes":5}""")
        api.call("POST", "/api/v1/lock")
        assertTrue(LockGate.shouldLock)
        assertFalse(open("com.example.video"))
    }
}
