/*
 * Carries a router result back to HttpServer as a status, a Content-Type and raw bytes. json
 * always answers 200 with the given text as UTF-8. jsonError always answers 400 with an error
 * field, built through JSONObject so the message is escaped.
 */
package com.beldalix.app.core.http

import org.json.JSONObject

class Response(val status: Int, val contentType: String, val body: ByteArray) {
    companion object {
        fun bytes(status: Int, contentType: String, body: ByteArray) = Response(status, contentType, body)
        fun json(text: String) = Response(200, "application/json; charset=utf-8", text.toByteArray(Charsets.UTF_8))
        fun jsonError(message: String) = Response(
            400, "application/json; charset=utf-8",
            JSONObject().put("error", message).toString().toByteArray(Charsets.UTF_8)
        )
    }
}
