/*
 * Turns stored rule values into screen-time decisions, where passing quiz groups earns minutes of
 * unlocked watching under a daily cap. state() first expires an overdue session. It then combines
 * today's watched minutes, groups passed since local midnight, the weekly schedule and the session
 * to decide whether to lock and whether a quiz is needed. It publishes those flags to LockGate and
 * returns them as JSON. The quiz path runs drawGroup, evaluateGroup, passed, unlockMinutes and
 * then grantUnlock, which extends the shared session.
 */
package com.beldalix.app.core

import android.content.Context
import java.util.Calendar
import org.json.JSONObject

/**
 * 规则引擎：
 *  • 每日上限、每份题量、通关率 → 解锁分钟
 *  • 解锁会话（当前余额）
 *  • 时间段模式（allow_only / answer_in）
 */
class RuleEngine(private val context: Context, private val repo: Repository) {

    /**
     * The session lives in SharedPreferences, so every instance reads and writes the same stored
     * end time.
     */
    private val session = SessionManager(context)

    fun dailyLimitMin(): Int = repo.getRuleInt("daily_limit_min", 60)
    fun perGroupUnlock(): Int = repo.getRuleInt("per_group_unlock", 20)
    fun groupSize(): Int = repo.getRuleInt("group_size", 5)
    fun passRate(): Int = repo.getRuleInt("pass_rate", 80)
    fun maxGroups(): Int = repo.getRuleInt("max_groups", 4)
    /**
     * Only the exact stored value "1" counts as true; anything else is false.
     */
    fun wrongFirst(): Boolean = repo.getRule("wrong_first", "1") == "1"
    fun spaced(): Boolean = repo.getRule("spaced_repetition", "0") == "1"
    fun cheer(): String = repo.getRule("cheer_words", "回答正确，真棒！")
    fun scheduleMode(): String = repo.getRule("schedule_mode", "allow_only")

    /** 每颗星奖励的分钟数（默认 1,2,4,6,8） */
    fun starReward(stars: Int): Int {
        // With the default list, stars=3 reads index 2 and gives 4; a non-numeric entry becomes 1,
        // and stars of 0 or above the list length also fall back to 1.
        val arr = repo.getRule("star_rewards", "1,2,4,6,8").split(",")
            .map { it.trim().toIntOrNull() ?: 1 }
        return arr.getOrNull(stars - 1) ?: 1
    }

    /** 当前综合状态 */
    fun state(now: Calendar = Calendar.getInstance()): JSONObject {
        session.checkExpire(repo)
        val watched = repo.todayWatchedMinutes()
        // Clamped so overspending shows as zero, e.g. limit 60 and watched 75 gives 0, not -15.
        val remainMin = (dailyLimitMin() - watched).coerceAtLeast(0)
        // 本地时区的今日零点
        val dayStart = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Counts passed groups since local midnight, so the maxGroups limit resets each day.
        val groupsDone = repo.countEventsSince(dayStart, "group_pass")
        val schedule = Schedule.parse(repo.getRule("schedule_json", "{}"))
        val inWindow = Schedule.inWindow(schedule, now)
        val mode = scheduleMode()
        val sessionActive = session.active()
        val groupsLeft = groupsDone < maxGroups()
        // In answer_in mode watching is free outside the windows and needs an active session plus
        // remaining minutes inside them; allow_only permits watching only inside a window with
        // both.
        val canWatchResult = if (mode == "answer_in") {
            !(inWindow && (!sessionActive || remainMin <= 0))
        } else {
            inWindow && sessionActive && remainMin > 0
        }
        val bypass = LockGate.isBypassed()
        // In answer_in mode nothing locks outside a window, and bypass suppresses locking in every
        // mode.
        val shouldLock = !canWatchResult && (mode == "allow_only" || inWindow) && !bypass
        val needQuiz = groupsLeft && remainMin > 0 && (mode == "answer_in" || !inWindow || !sessionActive)
        // These writes make state() a side-effecting call, not a pure query; callers rely on it to
        // refresh the gate.
        LockGate.shouldLock = shouldLock
        LockGate.blockSettings = repo.getRule("set_block_settings", "1") == "1" && !bypass
        LockGate.lastUpdate = System.currentTimeMillis()
        return JSONObject()
            .put("watchedMin", watched)
            .put("dailyLimitMin", dailyLimitMin())
            .put("remainMin", remainMin)
            .put("groupsDone", groupsDone)
            .put("maxGroups", maxGroups())
            .put("extraPool", repo.extraPoolSize())
            .put("mode", mode)
            .put("inWindow", inWindow)
            .put("sessionActive", sessionActive)
            .put("sessionRemainSec", session.remainSec())
            .put("nextWindowTs", Schedule.nextWindowTs(schedule, now))
            .put("locked", shouldLock)
            .put("needQuiz", needQuiz)
    }

    /** 抽一份题 */
    fun drawGroup(): List<Question> = repo.drawGroup(groupSize(), wrongFirst(), spaced())

    /** 判分一份 */
    fun evaluateGroup(answers: List<Pair<Question, Boolean>>): GroupResult {
        val correct = answers.count { it.second }
        // Only correctly answered questions earn star minutes, e.g. two correct with 1 and 3 stars
        // gives 1+4=5.
        val stars = answers.filter { it.second }.sumOf { starReward(it.first.stars) }
        return GroupResult(answers.size, correct, stars)
    }

    /** 一份是否通关 */
    fun passed(result: GroupResult): Boolean = result.correct * 100 >= passRate() * result.total

    /** 通关后发多少分钟（基础 + 星星） */
    fun unlockMinutes(result: GroupResult, passed: Boolean): Int {
        // A failed group earns nothing, with no partial credit for the correct answers in it.
        if (!passed) return 0
        val base = perGroupUnlock()
        val add = base + result.starsEarned
        // 不超过今日剩余额度
        val remainCap = (dailyLimitMin() - repo.todayWatchedMinutes()).coerceAtLeast(0)
        return add.coerceAtMost(remainCap)
    }

    fun grantUnlock(minutes: Int) {
        session.unlock(minutes)
    }

    fun revokeUnlock() {
        session.revoke()
        // Sets the lock flag at once instead of waiting for the next state() call.
        LockGate.shouldLock = true
    }
}
