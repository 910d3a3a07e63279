/*
 * Parses and queries weekly time windows stored as minutes since midnight, keyed 1 for Monday
 * through 7 for Sunday. parseDayText and dayText convert one day between "HH:MM-HH:MM" text and
 * windows. parse reads the JSON form into a day-to-windows map. inWindow and nextWindowTs test a
 * Calendar against that map, using dayKey to translate Java weekdays.
 */
package com.beldalix.app.core

import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * 时间段解析与判断。
 *
 * 星期键 1..7 表示周一到周日。每个键为一个区间数组 [[startMin, endMin], ...]（从 0 点起的分钟数）。
 */
object Schedule {

    data class Window(val startMin: Int, val endMin: Int)

    /** 把一天的文本（如 "08:00-12:00,13:30-17:30"）解析成区间列表 */
    fun parseDayText(text: String): List<Window> {
        /**
         * Accepts both ASCII and full-width commas and semicolons as separators.
         */
        return text.split(",", "，", ";", "；")
            .mapNotNull { seg ->
                val m = Regex("""(\d{1,2}):(\d{2})\s*[-–~]\s*(\d{1,2}):(\d{2})""")
                    .find(seg.trim()) ?: return@mapNotNull null
                // E.g. "08:00-12:30" gives start 480 and end 750.
                val s = m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
                val e = m.groupValues[3].toInt() * 60 + m.groupValues[4].toInt()
                // Ranges ending at or before their start are discarded, so an overnight span like
                // 22:00-06:00 cannot be entered.
                if (e > s) Window(s, e) else null
            }
    }

    /**
     * Reverses parseDayText after sorting, e.g. a window of 480..750 becomes "08:00-12:30".
     */
    fun dayText(windows: List<Window>): String =
        windows.sortedBy { it.startMin }.joinToString(",") {
            "%02d:%02d-%02d:%02d".format(it.startMin / 60, it.startMin % 60, it.endMin / 60, it.endMin % 60)
        }

    /** {"days": {"1": [[s1,e1],[s2,e2]]}} → Map<day, List<Window>> */
    fun parse(json: String): Map<Int, List<Window>> {
        if (json.isEmpty() || json == "{}") return emptyMap()
        return try {
            val obj = JSONObject(json)
            // JSON without a "days" object means no windows at all.
            val daysObj = obj.optJSONObject("days") ?: return emptyMap()
            val map = HashMap<Int, MutableList<Window>>()
            val keys = daysObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // Non-numeric keys are skipped; numbers outside 1..7 are kept but never match
                // dayKey.
                val day = k.toIntOrNull() ?: continue
                val arr: JSONArray = daysObj.optJSONArray(k) ?: continue
                val list = ArrayList<Window>(arr.length())
                for (i in 0 until arr.length()) {
                    val pair = arr.optJSONArray(i) ?: continue
                    if (pair.length() >= 2) {
                        // Missing values read as 0, and pairs are taken as given without the
                        // end-after-start check used in text parsing.
                        list.add(Window(pair.optInt(0), pair.optInt(1)))
                    }
                }
                // Days left with no valid pairs are omitted, so lookups for them return null.
                if (list.isNotEmpty()) map[day] = list
            }
            map
        } catch (e: Exception) {
            // Malformed JSON yields an empty map, which makes inWindow false everywhere.
            emptyMap()
        }
    }

    /** 当前时刻是否落在任一区间内 */
    fun inWindow(windows: Map<Int, List<Window>>, calendar: Calendar = Calendar.getInstance()): Boolean {
        val dayIdx = dayKey(calendar)
        val today = windows[dayIdx] ?: return false
        val nowMin = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        // Windows are half-open: for 08:00-12:00, 11:59 is inside and 12:00 is not.
        return today.any { nowMin >= it.startMin && nowMin < it.endMin }
    }

    /**
     * 下一个时间段（或当前正在进行的时间段）的起始时间戳。
     * 0 表示没有设置任何时段或 8 天内找不到。
     */
    fun nextWindowTs(windows: Map<Int, List<Window>>, calendar: Calendar = Calendar.getInstance()): Long {
        if (windows.isEmpty()) return 0
        val cal = calendar.clone() as Calendar
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
        val nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        // 往后扫 8 天（含当天），找到第一段「还没开始 / 还在进行」
        for (offset in 0..7) {
            val probe = cal.clone() as Calendar
            probe.add(Calendar.DAY_OF_YEAR, offset)
            val dayIdx = dayKey(probe)
            val today = windows[dayIdx] ?: continue
            val sorted = today.sortedBy { it.startMin }
            for (w in sorted) {
                val candidate = probe.clone() as Calendar
                candidate.set(Calendar.HOUR_OF_DAY, w.startMin / 60)
                candidate.set(Calendar.MINUTE, w.startMin % 60)
                val ts = candidate.timeInMillis
                // With now 10:00 and windows 08:00-09:00 and 13:00-17:00, the first fails both
                // tests and 13:00 is returned; an ongoing window returns its already-past start.
                if (offset <= 0) {
                    // 今天：跳过已结束的段，正在进行的段返回其起点
                    if (w.startMin > nowMin || nowMin < w.endMin) return ts
                } else {
                    // 之后的天：取这一天最早的段
                    return ts
                }
            }
        }
        // Reached only when no day in the scan has any window.
        return 0
    }

    /** 把 Java Calendar.DAY_OF_WEEK (1=Sun..7=Sat) 映射到我们的键 1..7（周一..周日） */
    private fun dayKey(cal: Calendar): Int = when (cal.get(Calendar.DAY_OF_WEEK)) {
        Calendar.MONDAY -> 1
        Calendar.TUESDAY -> 2
        Calendar.WEDNESDAY -> 3
        Calendar.THURSDAY -> 4
        Calendar.FRIDAY -> 5
        Calendar.SATURDAY -> 6
        else -> 7 // Sunday
    }
}
