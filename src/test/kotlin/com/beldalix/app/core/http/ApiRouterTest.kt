/*
 * Covers ApiRouter route by route, calling it in process through the call helper with a fresh
 * database per test. It checks pages and assets, today's usage counted from local midnight, and
 * quiz drawing. It also checks unlocking by group result, answer checking and the admin password.
 * The remaining tests cover question and review management, locking and bypass, device controls,
 * cloud settings and event history.
 */
package com.beldalix.app.core.http

import android.app.Application
import android.content.ContentValues
import android.content.Context
import com.beldalix.app.call
import com.beldalix.app.core.Db
import com.beldalix.app.core.DeviceAdminActivity
import com.beldalix.app.core.Question
import com.beldalix.app.core.Repository
import com.beldalix.app.freshApp
import com.beldalix.app.obj
import com.beldalix.app.text
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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

    /**
     * Events from the last day whose type matches, used to count unlock and bypass records.
     */
    private fun events(type: String) = JSONArray(api.call("GET", "/api/v1/events", params = mapOf("days" to "1")).text)
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getString("type") == type } }

    @Test
    fun pagesAndAssetsAreServed() {
        // Each page must contain a marker, mostly an API path the page calls, which shows that the
        // right page was served.
        val pages = mapOf("/" to "/api/v1/quiz", "/quiz" to "/api/v1/group_finish", "/lock" to "nextWindowTs",
            "/admin/login" to "/api/v1/login", "/admin" to "/api/v1/rules")
        for ((path, marker) in pages) {
            val page = api.call("GET", path)
            assertEquals(200, page.status)
            assertEquals("text/html", page.contentType)
            assertTrue(path, page.text.contains(marker))
        }
        assertEquals("text/html", api.call("GET", "/asset/lock.html").contentType)
        // A missing asset makes route return null, which HttpServer turns into a 404. The empty
        // token still reaches the asset lookup instead of a 401.
        assertNull(api.route(Request("GET", "/asset/missing.css", "", "")))
    }

    @Test
    fun stateCountsTodayFromLocalMidnight() {
        val zone = TimeZone.getDefault()
        // Sets the JVM-wide default zone and restores it in finally, so later tests keep their own
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            val midnight = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // Unlock events one minute before midnight (7 minutes) and one minute after (5
            // minutes).
            for ((ts, minutes) in listOf(midnight - 60_000 to 7, midnight + 60_000 to 5)) {
                Db.get(context).writableDatabase.insert("events", null, ContentValues().apply {
                    put("ts", ts); put("type", "unlock"); put("detail", "$minutes")
                })
            }
            val state = api.call("GET", "/api/v1/state").obj
            // Only the event after midnight counts, so watchedMin is 5. A remainMin of 55 matches
            // a 60-minute default daily limit minus those 5.
            assertEquals(5, state.getInt("watchedMin"))
            assertEquals(55, state.getInt("remainMin"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun quizGroupNeverRepeatsAndIsFilled() {
        val all = repo.allQuestions()
        // Leaves two questions, one of them marked wrong, so a group of 2 must take both without
        // drawing the wrong one twice.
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
        // 3 of 5 does not pass: no minutes and no session.
        val failed = api.call("POST", "/api/v1/group_finish", """{"correct":3,"total":5,"stars":2}""").obj
        assertFalse(failed.getBoolean("passed"))
        assertEquals(0, failed.getInt("unlockMinutes"))
        assertFalse(api.call("GET", "/api/v1/state").obj.getBoolean("sessionActive"))

        val passed = api.call("POST", "/api/v1/group_finish", """{"correct":4,"total":5,"stars":3}""").obj
        assertTrue(passed.getBoolean("passed"))
        // 4 of 5 with 3 stars passes and unlocks 23 minutes, logged as one unlock event with that
        // detail.
        assertEquals(23, passed.getInt("unlockMinutes"))
        val state = api.call("GET", "/api/v1/state").obj
        assertTrue(state.getBoolean("sessionActive"))
        assertEquals(1, state.getInt("groupsDone"))
        assertEquals("23", events("unlock").single().getString("detail"))

        repo.setRule("daily_limit_min", "30")
        // With a 30-minute daily limit and 23 minutes used, a perfect group gets only the 7 left.
        assertEquals(7, api.call("POST", "/api/v1/group_finish", """{"correct":5,"total":5,"stars":9}""").obj.getInt("unlockMinutes"))
    }

    @Test
    fun launcherIconHidesAndShows() {
        fun hidden() = api.call("GET", "/api/v1/device/status").obj.getBoolean("launcherHidden")
        assertFalse(hidden())
        // The flag is stored as the hide_launcher rule, 1 or 0.
        api.call("POST", "/api/v1/device/hide_launcher", """{"hidden":true}""")
        assertTrue(hidden())
        assertEquals("1", repo.getRule("hide_launcher"))
        api.call("POST", "/api/v1/device/hide_launcher", """{"hidden":false}""")
        assertFalse(hidden())
        assertEquals("0", repo.getRule("hide_launcher"))
    }

    private fun answer(q: Question, text: String) =
        api.call("POST", "/api/v1/answer", JSONObject().put("id", q.id).put("answer", text).toString()).obj.getBoolean("correct")

    @Test
    fun quizWithoutInputLeavesOutBlankAndSubjective() {
        repo.setRule("group_size", "20")
        // noinput=1 leaves out question types that need typed input. group_size 20 draws enough of
        // the seeded bank to show every type it allows.
        val group = JSONArray(api.call("GET", "/api/v1/quiz", params = mapOf("noinput" to "1")).text)
        val types = (0 until group.length()).map { group.getJSONObject(it).getString("type") }.toSet()
        assertEquals(setOf("single", "judge"), types)
    }

    @Test
    fun answersAreCheckedByTypeAndRecorded() {
        fun add(type: String, answer: String): Question {
            val q = Question(type = type, subject = "数学", stars = 1, stem = "题", options = listOf("1", "2", "3"), answer = answer, analysis = "")
            return q.copy(id = repo.addQuestion(q))
        }
        val multi = add("multi", "A,C")
        // Multi answers ignore order, spaces and a full-width comma, but a partial answer is
        // wrong.
        assertTrue(answer(multi, "C， A"))
        assertFalse(answer(multi, "A"))
        val judge = add("judge", "错")
        // Judge accepts both false and 错 for the same answer.
        assertTrue(answer(judge, "false"))
        assertTrue(answer(judge, "错"))
        assertFalse(answer(judge, "true"))
        val blank = add("blank", "Hello World")
        // Blank compares case-insensitively, with spaces trimmed and collapsed.
        assertTrue(answer(blank, " hello  world "))
        val single = add("single", "B")
        assertTrue(answer(single, "b"))
        assertFalse(answer(single, "A"))
        // One wrong try on the single question raises its wrongCount to 1.
        assertEquals(1, repo.allQuestions().first { it.id == single.id }.wrongCount)
        // Matches the three questions answered wrong above: multi, judge and single.
        assertEquals(3, api.call("GET", "/api/v1/state").obj.getInt("extraPool"))
        // An unknown id and a body that is not JSON both answer 400.
        assertEquals(400, api.call("POST", "/api/v1/answer", """{"id":9999,"answer":"A"}""").status)
        assertEquals(400, api.call("POST", "/api/v1/answer", "not json").status)
    }

    @Test
    fun loginAndRulesNeedThePassword() {
        assertEquals(200, api.call("GET", "/api/v1/login").status)
        // Any token other than the current password gets 401, and so does an empty one.
        assertEquals(401, api.call("GET", "/api/v1/login", token = "654321").status)
        assertEquals(401, api.call("GET", "/api/v1/rules", token = "").status)
        // Changing admin_password makes the new value the token at once, and the old one then gets
        // 401.
        api.call("POST", "/api/v1/rules", """{"daily_limit_min":"90","admin_password":"abc"}""")
        assertEquals("90", api.call("GET", "/api/v1/rules", token = "abc").obj.getString("daily_limit_min"))
        assertEquals(401, api.call("GET", "/api/v1/rules").status)
    }

    @Test
    fun questionsAreListedAddedDeletedAndExported() {
        fun count() = JSONArray(api.call("GET", "/api/v1/questions").text).length()
        val seeded = count()
        // A single object adds one question, and a questions array adds each of its items.
        assertEquals(1, api.call("POST", "/api/v1/questions", """{"type":"judge","stem":"1+1=2","answer":"对"}""").obj.getInt("added"))
        assertEquals(2, api.call("POST", "/api/v1/questions",
            """{"questions":[{"stem":"a","answer":"A","options":["x","y"]},{"type":"blank","stem":"b","answer":"2"}]}""").obj.getInt("added"))
        assertEquals(seeded + 3, count())
        // The list puts the newest first, so index 0 is the blank question added last.
        val newest = JSONArray(api.call("GET", "/api/v1/questions").text).getJSONObject(0)
        assertEquals("2", newest.getString("answer"))
        api.call("DELETE", "/api/v1/questions/" + newest.getLong("id"))
        assertEquals(seeded + 2, count())
        // Export wraps the same list in a questions field.
        assertEquals(seeded + 2, api.call("GET", "/api/v1/questions/export").obj.getJSONArray("questions").length())
        assertEquals(401, api.call("DELETE", "/api/v1/questions/1", token = "").status)
    }

    @Test
    fun lockNowAndTemporaryPass() {
        // A full-day window for all seven keys, so any moment is inside a window; the passed group
        // below starts a session and unlocks.
        repo.setRule("schedule_json", """{"days":{"1":[[0,1440]],"2":[[0,1440]],"3":[[0,1440]],"4":[[0,1440]],"5":[[0,1440]],"6":[[0,1440]],"7":[[0,1440]]}}""")
        api.call("POST", "/api/v1/group_finish", """{"correct":5,"total":5,"stars":0}""")
        assertFalse(api.call("GET", "/api/v1/state").obj.getBoolean("locked"))
        // Lock now ends the session and locks again.
        api.call("POST", "/api/v1/lock")
        val locked = api.call("GET", "/api/v1/state").obj
        assertTrue(locked.getBoolean("locked"))
        assertFalse(locked.getBoolean("sessionActive"))

        // Bypass minutes are clamped to the range 1 to 60: 500 gives 60 and 0 gives 1. The bypass
        // lifts the lock.
        assertEquals(60, api.call("POST", "/api/v1/bypass", """{"minutes":500}""").obj.getInt("minutes"))
        assertEquals(1, api.call("POST", "/api/v1/bypass", """{"minutes":0}""").obj.getInt("minutes"))
        assertFalse(api.call("GET", "/api/v1/state").obj.getBoolean("locked"))
        assertEquals(2, events("bypass").size)
    }

    @Test
    fun parentGradesReviewByPassScore() {
        val id = repo.addQuestion(Question(type = "subjective", subject = "语文", stars = 1, stem = "写一句话",
            options = emptyList(), answer = "春天", analysis = ""))
        // A subjective answer opens a pending review instead of being checked.
        api.call("POST", "/api/v1/answer", """{"id":$id,"answer":"冬天"}""")
        val review = JSONArray(api.call("GET", "/api/v1/reviews").text).getJSONObject(0)
        assertEquals("pending", review.getString("status"))
        repo.setRule("grade_pass_score", "70")
        // 65 is under the pass score of 70, so the parent's grade fails.
        assertFalse(api.call("POST", "/api/v1/reviews/" + review.getLong("id"), """{"score":65,"feedback":"再想想"}""").obj.getBoolean("passed"))
        val graded = JSONArray(api.call("GET", "/api/v1/reviews").text).getJSONObject(0)
        // Failing records verdict 错 with the parent as grader and counts against the question.
        assertEquals("错 65 parent 再想想", listOf("verdict", "score", "grader", "feedback").joinToString(" ") { graded.get(it).toString() })
        assertEquals(1, repo.allQuestions().first { it.id == id }.wrongCount)
        // The status parameter filters the review list.
        fun count(status: String) = JSONArray(api.call("GET", "/api/v1/reviews", params = mapOf("status" to status)).text).length()
        assertEquals(listOf(0, 1), listOf(count("pending"), count("graded")))
    }

    @Test
    fun launchAdminStartsDeviceAdminActivity() {
        api.call("POST", "/api/v1/device/launch_admin")
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals(DeviceAdminActivity::class.java.name, started.component?.className)
        // Starting the activity does not activate the admin, so status still reports it as
        // inactive.
        assertFalse(api.call("GET", "/api/v1/device/status").obj.getBoolean("adminActive"))
    }

    @Test
    fun cloudMakesIdAndKeyAndRegenerates() {
        val first = api.call("GET", "/api/v1/cloud").obj
        val key = first.getString("deviceKey")
        // The device key is 32 characters long and stays the same across reads until it is
        // regenerated.
        assertEquals(32, key.length)
        assertTrue(first.getString("deviceId").isNotEmpty())
        assertEquals(key, api.call("GET", "/api/v1/cloud").obj.getString("deviceKey"))
        // The URL is trimmed, enabled is saved, and regenerate replaces the key.
        api.call("POST", "/api/v1/cloud", """{"url":" https://cloud.example ","enabled":true,"regenerate":true}""")
        val saved = api.call("GET", "/api/v1/cloud").obj
        assertEquals("https://cloud.example", saved.getString("url"))
        assertTrue(saved.getBoolean("enabled"))
        assertNotEquals(key, saved.getString("deviceKey"))
    }

    @Test
    fun eventsOfTheLastDays() {
        Db.get(context).writableDatabase.insert("events", null, ContentValues().apply {
            // An event three days old, written directly so its timestamp can be set.
            put("ts", System.currentTimeMillis() - 3 * 86_400_000L); put("type", "old"); put("detail", "")
        })
        repo.logEvent("new", "")
        fun types(days: String) = JSONArray(api.call("GET", "/api/v1/events", params = mapOf("days" to days)).text)
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("type") } }
        // days limits the window: 2 leaves the old event out, 4 includes it, and empty means no
        // limit. The newest event comes first.
        assertEquals(listOf("new"), types("2"))
        assertEquals(listOf("new", "old"), types("4"))
        assertEquals(listOf("new", "old"), types(""))
    }
}
