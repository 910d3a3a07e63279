/*
 * Bridges NanoHTTPD to the app's Router. serve reads the body and copies the method, URI, X-Token
 * and the first value of each query parameter into a Request. It routes that Request and turns the
 * result into a fixed-length NanoHTTPD response, using a 404 JSON body when the router returns
 * null.
 */
package com.beldalix.app.core.http

import fi.iki.elonen.NanoHTTPD

/** NanoHTTPD on all interfaces; turns each session into a [Request] for the [Router]. */
class HttpServer(port: Int, private val router: Router) : NanoHTTPD(port) {

    override fun serve(session: IHTTPSession): NanoHTTPD.Response {
        // NanoHTTPD stores header names in lower case. A missing or non-numeric Content-Length
        // counts as 0, which leaves the body empty.
        val length = session.headers["content-length"]?.toIntOrNull() ?: 0
        val body = if (length > 0) readBody(session, length) else ""
        val req = Request(
            method = session.method.name,
            path = session.uri,
            token = session.headers["x-token"] ?: "",
            body = body,
            params = session.parameters.mapValues { it.value.firstOrNull() ?: "" }
        )
        val res = router.route(req)
            ?: Response(404, "application/json; charset=utf-8", "{\"error\":\"not found\"}".toByteArray())
        return newFixedLengthResponse(status(res.status), res.contentType, res.body.inputStream(), res.body.size.toLong())
    }

    /**
     * Loops because one read may return fewer bytes than asked. If the stream ends early, only the
     * bytes received are decoded as UTF-8.
     */
    private fun readBody(session: IHTTPSession, length: Int): String {
        val buf = ByteArray(length)
        var n = 0
        while (n < length) {
            val r = session.inputStream.read(buf, n, length - n)
            if (r < 0) break
            n += r
        }
        return String(buf, 0, n, Charsets.UTF_8)
    }

    /**
     * Status.lookup returns null for codes NanoHTTPD has no constant for. Such a code gets an
     * ad-hoc status whose description is the number itself.
     */
    private fun status(code: Int): NanoHTTPD.Response.IStatus =
        NanoHTTPD.Response.Status.lookup(code) ?: object : NanoHTTPD.Response.IStatus {
            override fun getDescription() = "$code"
            override fun getRequestStatus() = code
        }
}
