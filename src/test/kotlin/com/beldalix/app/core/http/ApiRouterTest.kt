package com.beldalix.app.core.http

import android.content.ContentValues
import android.content.Context
import com.beldalix.app.call
import com.beldalix.app.core.Db
import com.beldalix.app.core.Repository
import com.beldalix.app.freshApp
import com.beldalix.app.obj
import com.beldalix.app.text
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiRouterTest {
    private lateinit var context: Context
    private lateinit var api: ApiRouter
    private lateinit var repo: Repository

    @Before
    fun setUp() {
        context = freshApp()
        api = ApiRouter(context)
        repo = Repository(Db.get(context))
    }

    private fun events(type: String) = JSONArray(api.call("GET", "/api/v1/events", params = mapOf("days" to "1")).text)
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getString("type") == type } }

    @Test
    fun pagesAndAssetsAreServed() {
        val pages = mapOf("/" to "/api/v1/quiz", "/quiz" to "/api/v1/group_finish", "/lock" to "nextWindowTs",
            "/admin/login" to "/api/v1/login", "/admin" to "/api/v1/rules")
        for ((path, marker) in pages) {
            val page = api.call("GET", path)
            assertEquals(200, page.status)
            assertEquals("text/html", page.contentType)
            assertTrue(path, page.text.contains(marker))
        }
        assertEquals("text/html", api.call("GET", "/asset/lock.html").contentType)
        assertNull(api.route(Request("GET", "/asset/missing.css", "", "")))
    }

    @Test
    fun stateCountsTodayFromLocalMidnight() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            val midnight = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            for ((ts, minutes) in listOf(midnight - 60_000 to 7, midnight + 60_000 to 5)) {
                Db.get(context).writableDatabase.insert("events", null, ContentValues().apply {
                    put("ts", ts); put("type", "unlock"); put("detail", "$minutes")
                })
            }
            val state = api.call("GET", "/api/v1/state").obj
            assertEquals(5, state.getInt("watchedMin"))
            assertEquals(55, state.getInt("remainMin"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun quizGroupNeverRepeatsAndIsFilled() {
        val all = repo.allQuestions()
        all.drop(2).forEach { repo.deleteQuestion(it.id) }
        repo.recordAnswer(all[0], false)
        repo.setRule("group_size", "2")
        repeat(20) {
            val group = JSONArray(api.call("GET", "/api/v1/quiz").text)
            val ids = (0 until group.length()).map { group.getJSONObject(it).getLong("id") }
            assertEquals(2, ids.size)
            assertEquals(2, ids.toSet().size)
        }
    }

    @Test
    fun groupFinishUnlocksByPassRateCappedByToday() {
        val failed = api.call("POST", "/api/v1/group_finish", """{"correct":3,"total":5,"stars":2}""").obj
        assertFalse(failed.getBoolean("passed"))
        assertEquals(0, failed.getInt("unlockMinutes"))
        assertFalse(api.call("GET", "/api/v1/state").obj.getBoolean("sessionActive"))

        val passed = api.call("POST", "/api/v1/group_finish", """{"correct":4,"total":5,"stars":3}""").obj
        assertTrue(passed.getBoolean("passed"))
        assertEquals(23, passed.getInt("unlockMinutes"))
        val state = api.call("GET", "/api/v1/state").obj
        assertTrue(state.getBoolean("sessionActive"))
        assertEquals(1, state.getInt("groupsDone"))
        assertEquals("23", events("unlock").single().getString("detail"))

        repo.setRule("daily_limit_min", "30")
        assertEquals(7, api.call("POST", "/api/v1/group_finish", """{"correct":5,"total":5,"stars":9}""").obj.getInt("unlockMinutes"))
    }

    @Test
    fun launcherIconHidesAndShows() {
        fun hidden() = api.call("GET", "/api/v1/device/status").obj.getBoolean("launcherHidden")
        assertFalse(hidden())
        api.call("POST", "/api/v1/device/hide_launcher", """{"hidden":true}""")
        assertTrue(hidden())
        assertEquals("1", repo.getRule("hide_launcher"))
        api.call("POST", "/api/v1/device/hide_launcher", """{"hidden":false}""")
        assertFalse(hidden())
        assertEquals("0", repo.getRule("hide_launcher"))
    }
}
