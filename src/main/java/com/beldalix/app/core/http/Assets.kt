package com.beldalix.app.core.http

import android.content.Context

/** Files under the app's assets folder. */
object Assets {
    fun read(context: Context, path: String): ByteArray? =
        try { context.assets.open(path).use { it.readBytes() } } catch (_: Exception) { null }

    fun mime(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
        "html", "htm" -> "text/html"
        "css" -> "text/css"
        "js" -> "application/javascript"
        "json" -> "application/json"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "svg" -> "image/svg+xml"
        "ico" -> "image/x-icon"
        "txt" -> "text/plain"
        else -> "application/octet-stream"
    }
}
