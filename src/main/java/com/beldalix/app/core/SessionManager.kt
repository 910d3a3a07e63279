/*
 * Keeps a single unlock end timestamp in private SharedPreferences. active and remainSec compare
 * it with the current time. unlock extends it, revoke zeroes it, and checkExpire zeroes an elapsed
 * one and logs the event.
 */
package com.beldalix.app.core

import android.content.Context
import android.content.SharedPreferences

/**
 * 解锁会话：记录「解锁到什么时间为止」。
 */
class SessionManager(context: Context) {
    companion object {
        private const val SP = "beldalix_session"
    }

    private val sp: SharedPreferences = context.applicationContext.getSharedPreferences(SP, Context.MODE_PRIVATE)

    fun sessionEndTs(): Long = sp.getLong("session_end", 0)

    fun active(): Boolean = sessionEndTs() > System.currentTimeMillis()

    /** 还剩多少秒（>=0） */
    fun remainSec(): Int {
        val diff = (sessionEndTs() - System.currentTimeMillis()) / 1000
        return diff.toInt().coerceAtLeast(0)
    }

    /** 在现有延期基础上增加 N 分钟 */
    fun unlock(minutes: Int) {
        // Zero or negative grants leave the session unchanged.
        if (minutes <= 0) return
        // Extends from the later of stored end or now: 5 minutes left plus 20 gives 25, while an
        // expired session gives now+20.
        val base = sessionEndTs().coerceAtLeast(System.currentTimeMillis())
        val end = base + minutes * 60_000L
        sp.edit().putLong("session_end", end).apply()
    }

    fun revoke() {
        sp.edit().putLong("session_end", 0).apply()
    }

    /** 超时自动收回并记录事件 */
    fun checkExpire(repo: Repository) {
        val end = sessionEndTs()
        // An end of 0 means already revoked, so expiry is logged only once.
        if (end > 0 && end <= System.currentTimeMillis()) {
            revoke()
            repo.logEvent("lock", "解锁时间用尽，自动回锁")
        }
    }
}
