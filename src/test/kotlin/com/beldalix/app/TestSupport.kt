/*
 * Shared test helpers: they reset process-wide state, send a Request straight to ApiRouter without
 * a socket, and read a Response body as text or JSON.
 */
package com.beldalix.app

import android.content.Context
import com.beldalix.app.core.Db
import com.beldalix.app.core.LockGate
import com.beldalix.app.core.http.ApiRouter
import com.beldalix.app.core.http.Request
import com.beldalix.app.core.http.Response
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** A fresh database and LockGate for each test (both are process-wide singletons). */
fun freshApp(): Context {
    // Clears Db's static instance field by reflection, so the next Db.get builds a new database
    // instead of reusing the one from an earlier test.
    Db::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    LockGate.shouldLock = false; LockGate.bypassUntil = 0; LockGate.blockSettings = false; LockGate.lastUpdate = 0
    return RuntimeEnvironment.getApplication()
}

/**
 * The admin password that a fresh database accepts. call sends it by default, so tests pass a
 * different token only when they check rejection.
 */
const val TOKEN = "123456"

/** One request through ApiRouter, as ControlService joins it. */
fun ApiRouter.call(method: String, path: String, body: String = "", token: String = TOKEN,
                   params: Map<String, String> = emptyMap()): Response =
    route(Request(method, path, token, body, params))!!

val Response.text: String get() = String(body, Charsets.UTF_8)
val Response.obj: JSONObject get() = JSONObject(text)
