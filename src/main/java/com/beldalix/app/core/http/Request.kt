package com.beldalix.app.core.http

/** One HTTP request: path without query, token from the X-Token header, body as text. */
class Request(
    val method: String,
    val path: String,
    val token: String,
    val body: String,
    private val params: Map<String, String> = emptyMap()
) {
    /** Query parameter, "" when absent. */
    fun param(name: String): String = params[name] ?: ""
}
