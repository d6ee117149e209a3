package com.telvania.chat.data.repository

import com.telvania.chat.data.api.ApiEndpointSelector

fun attachmentUrl(path: String?): String? {
    if (path == null) return null
    // Absolute http(s) URLs pass through unchanged. Relative paths get exactly one leading slash,
    // so "files/a" becomes base + "/files/a".
    if (path.startsWith("http://") || path.startsWith("https://")) return path
    val base = ApiEndpointSelector.shared.currentBaseUrl()
    return base + if (path.startsWith("/")) path else "/$path"
}
