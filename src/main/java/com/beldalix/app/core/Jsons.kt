/*
 * Turns one JSON object into a Question and fills in defaults for missing fields.
 */
package com.beldalix.app.core

import org.json.JSONException
import org.json.JSONObject

object Jsons {
    /** 用 org.json 解析单题 */
    @Throws(JSONException::class)
    fun questionFromJson(o: JSONObject): Question {
        // Stars are clamped, so 7 becomes 5 and 0 becomes 1. A missing options array gives an
        // empty list, and a missing stem or answer becomes an empty string.
        return Question(
            type = o.optString("type", "single"),
            subject = o.optString("subject", "常识"),
            stars = o.optInt("stars", 1).coerceIn(1, 5),
            stem = o.optString("stem"),
            options = o.optJSONArray("options")?.let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            } ?: emptyList(),
            answer = o.optString("answer"),
            analysis = o.optString("analysis", "")
        )
    }
}
