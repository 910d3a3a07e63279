/*
 * Checks the rule logic directly, without HTTP. It covers Schedule parsing and window lookup,
 * RuleEngine's lock and quiz decision for each mode, star rewards and SessionManager timing. Dates
 * are pinned to December 2026, so the day keys are known.
 */
package com.beldalix.app.core

import android.content.Context
import com.beldalix.app.core.Schedule.Window
import com.beldalix.app.freshApp
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private lateinit var context: Context
    private lateinit var repo: Repository
    private lateinit var engine: RuleEngine

    @Before
    fun setUp() {
        context = freshApp()
        repo = Repository(Db.get(context))
        engine = RuleEngine(context, repo)
    }

    /** 2026-12-16 is a Wednesday (key 3). */
    private fun at(day: Int, hour: Int, minute: Int = 0): Calendar =
        Calendar.getInstance().apply { clear(); set(2026, Calendar.DECEMBER, day, hour, minute) }

    @Test
    fun dayTextIsParsedAndWrittenBack() {
        // Mixed separators all parse: full-width comma, semicolons, ~ and spaces. 22:00-01:00
        // crosses midnight and 09:00-09:00 is empty, so both are dropped.
        val windows = Schedule.parseDayText("13:30-17:30，08:00 - 12:00;22:00-01:00,09:00-09:00；7:05~7:45")
        // Windows are minutes since midnight, kept in input order: 13:30 is 810 and 7:05 is 425.
        assertEquals(listOf(Window(810, 1050), Window(480, 720), Window(425, 465)), windows)
        // Written back sorted by start and zero-padded.
        assertEquals("07:05-07:45,08:00-12:00,13:30-17:30", Schedule.dayText(windows))
    }

    @Test
    fun windowsAndNextWindow() {
        // Wednesday is key 3, so the 16th uses key 3 and Friday the 18th uses key 5. Each pair is
        // a start and end in minutes.
        val schedule = Schedule.parse("""{"days":{"3":[[840,900],[480,720]],"5":[[600,660]]}}""")
        assertTrue(Schedule.inWindow(schedule, at(16, 8)))
        // 12:00 is 720, the end of [480,720), and the end is exclusive.
        assertTrue(!Schedule.inWindow(schedule, at(16, 12)))
        assertTrue(!Schedule.inWindow(schedule, at(17, 9)))
        // Inside a window, the next window is the current one, so 11:30 gives its 8:00 start.
        assertEquals(at(16, 8).timeInMillis, Schedule.nextWindowTs(schedule, at(16, 11, 30)))
        assertEquals(at(16, 14).timeInMillis, Schedule.nextWindowTs(schedule, at(16, 12)))
        // After 15:00 nothing is left on Wednesday and Thursday has no key, so the next start is
        // Friday at 600, which is 10:00.
        assertEquals(at(18, 10).timeInMillis, Schedule.nextWindowTs(schedule, at(16, 15)))
        assertEquals(emptyMap<Int, List<Window>>(), Schedule.parse("{\"days\":"))
        assertEquals(0L, Schedule.nextWindowTs(Schedule.parse("not json"), at(16, 8)))
    }

    @Test
    fun lockAndQuizByModeWindowAndSession() {
        // One window, 10:00 to 12:00 on Wednesday; 11:00 is inside it and 13:00 is outside.
        repo.setRule("schedule_json", """{"days":{"3":[[600,720]]}}""")
        val inside = at(16, 11)
        val outside = at(16, 13)
        // mode, now, session -> locked, needQuiz
        val cases = listOf(
            Triple("answer_in", outside, false) to (false to true),
            Triple("answer_in", inside, false) to (true to true),
            Triple("answer_in", inside, true) to (false to true),
            Triple("allow_only", outside, true) to (true to true),
            Triple("allow_only", inside, false) to (true to true),
            Triple("allow_only", inside, true) to (false to false)
        )
        // answer_in locks only inside the window and without a session. allow_only unlocks only
        // inside the window and with a session. needQuiz stays true except in that last case.
        for ((given, expected) in cases) {
            repo.setRule("schedule_mode", given.first)
            if (given.third) engine.grantUnlock(10) else engine.revokeUnlock()
            val state = engine.state(given.second)
            assertEquals(given.toString(), expected, state.getBoolean("locked") to state.getBoolean("needQuiz"))
            // state() also mirrors its locked result into LockGate.shouldLock.
            assertEquals(expected.first, LockGate.shouldLock)
        }
        // A max_groups of 0 turns the quiz off, even while the device is locked outside the
        // window.
        repo.setRule("max_groups", "0")
        assertTrue(!engine.state(outside).getBoolean("needQuiz"))
    }

    @Test
    fun starsAndGroupResults() {
        // The defaults give 1, 2, 4, 6 and 8 stars for groups one to five, and a group past the
        // list gets 1.
        assertEquals(listOf(1, 2, 4, 6, 8, 1), (1..6).map { engine.starReward(it) })
        // Entries are trimmed, and the unparsable x in the middle falls back to 1.
        repo.setRule("star_rewards", "3, x ,5")
        assertEquals(listOf(3, 1, 5), (1..3).map { engine.starReward(it) })
        val q = Question(type = "single", subject = "数学", stars = 3, stem = "", options = emptyList(), answer = "A", analysis = "")
        assertEquals(GroupResult(3, 2, 10), engine.evaluateGroup(listOf(q to true, q.copy(stars = 1) to false, q to true)))
    }

    @Test
    fun sessionExtendsFromNowAfterExpiryAndRelocksOnce() {
        val prefs = context.getSharedPreferences("beldalix_session", Context.MODE_PRIVATE)
        // The stored session ended five minutes ago, so the next unlock counts from now. 20
        // minutes is about 1200 s, and a further 10 while the session is active extends it to
        // about 1800 s.
        prefs.edit().putLong("session_end", System.currentTimeMillis() - 300_000).commit()
        val session = SessionManager(context)
        session.unlock(20)
        assertTrue(session.remainSec() in 1190..1200)
        session.unlock(10)
        assertTrue(session.remainSec() in 1790..1800)

        // The session ended a millisecond ago, and two state() calls must log the relock only
        // once.
        prefs.edit().putLong("session_end", System.currentTimeMillis() - 1).commit()
        engine.state()
        engine.state()
        assertEquals(1, repo.countEventsSince(0, "lock"))
        assertTrue(!session.active())
    }
}
