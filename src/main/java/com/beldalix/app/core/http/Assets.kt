/*
 * Serves bundled files to the HTTP layer. read returns an asset's bytes, or null on any failure
 * such as a missing file, and mime picks the Content-Type.
 */
package com.beldalix.app.core.http

import android.content.Context

/** Files under the app's assets folder. */
object Assets {
    fun read(context: Context, path: String): ByteArray? =
        try { context.assets.open(path).use { it.readBytes() } } catch (_: Exception) { null }

    /**
     * Only the text after the last dot counts, lowercased: "logo.PNG" gives image/png, and a name
     * with no dot falls to application/octet-stream.
     */
    fun mime(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
        "html" -> "text/html"
        "css" -> "text/css"
        "js" -> "application/javascript"
        "json" -> "application/json"
        "png" -> "image/png"
        "svg" -> "image/svg+xml"
        else -> "application/octet-stream"
    }
}
