/*
 * Single-method contract that HttpServer calls for every request; ApiRouter implements it.
 */
package com.beldalix.app.core.http

/** Answers one request; null means no route (404). */
interface Router {
    fun route(req: Request): Response?
}
