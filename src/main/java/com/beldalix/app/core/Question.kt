/*
 * Holds one quiz question as an immutable value and converts it to a JSONObject, writing every
 * field except dueAt.
 */
package com.beldalix.app.core

import org.json.JSONArray
import org.json.JSONObject

data class Question(
    val id: Long = 0,
    val type: String,
    val subject: String,
    val stars: Int,
    val stem: String,
    val options: List<String>,
    val answer: String,
    val analysis: String,
    val enabled: Boolean = true,
    val wrongCount: Int = 0,
    val dueAt: Long = 0
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("type", type); put("subject", subject)
        put("stars", stars); put("stem", stem)
        // Options go in as a nested JSON array in list order, not joined into one string.
        put("options", JSONArray(options))
        put("answer", answer); put("analysis", analysis)
        put("enabled", enabled)
        put("wrongCount", wrongCount)
    }
}
