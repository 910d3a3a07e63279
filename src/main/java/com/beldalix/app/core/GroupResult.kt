/*
 * Counts a group's answers. passRate is correct/total, so 4 of 5 gives 0.8, and an empty group
 * gives 0.
 */
package com.beldalix.app.core

/** 分组答题结果。passRate 0..1 */
data class GroupResult(val total: Int, val correct: Int, val starsEarned: Int) {
    val passRate: Float get() = if (total == 0) 0f else correct.toFloat() / total
}
