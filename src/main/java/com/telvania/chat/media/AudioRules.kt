/*
 * Accepts only mp3, m4a and aac audio. The file extension always picks the canonical MIME, and the
 * declared MIME only decides whether to accept it. isSupported and cacheExtension are built on
 * normalize. isAudioCandidate is a looser test that either signal can pass.
 */
package com.telvania.chat.media

/** Keeps MIME, filename, cache extension, and audio classification on one rule. */
object AudioRules {
    /**
     * Only the keys matter here, because normalize checks the value for null and then returns the
     * extension's MIME.
     */
    private val mimeAliases = mapOf(
        "audio/mpeg" to "audio/mpeg",
        "audio/mp3" to "audio/mpeg",
        "audio/mp4" to "audio/mp4",
        "audio/m4a" to "audio/mp4",
        "audio/x-m4a" to "audio/mp4",
        "audio/aac" to "audio/aac",
        "audio/x-aac" to "audio/aac"
    )
    private val extensionMimes = mapOf(
        "mp3" to "audio/mpeg",
        "m4a" to "audio/mp4",
        "aac" to "audio/aac"
    )

    /**
     * For example, ("audio/x-m4a; codecs=aac", "Note.M4A") gives "audio/mp4". ("audio/mpeg",
     * "a.m4a") also gives "audio/mp4". ("video/mp4", "a.m4a") gives null.
     */
    fun normalize(mimeType: String?, fileName: String?): String? {
        val extension = extension(fileName)
        val declared = mimeType?.substringBefore(';')?.trim()?.lowercase()
        val inferred = extensionMimes[extension] ?: return null
        val acceptedMime = mimeAliases[declared]
        if (acceptedMime != null) return inferred
        // A missing or generic binary type falls back to the extension. Any other unknown type is
        // rejected.
        return if (declared.isNullOrBlank() || declared == "application/octet-stream" || declared == "binary/octet-stream") inferred else null
    }

    fun isSupported(mimeType: String?, fileName: String?) = normalize(mimeType, fileName) != null

    /**
     * "audio/mp3" with "a.wav" passes here, but normalize returns null for it.
     */
    fun isAudioCandidate(mimeType: String?, fileName: String?): Boolean {
        val declared = mimeType?.substringBefore(';')?.trim()?.lowercase()
        return declared in mimeAliases || extension(fileName) in extensionMimes
    }

    /**
     * Both "audio/mp4" and unsupported input give "m4a".
     */
    fun cacheExtension(mimeType: String?, fileName: String?): String = when (normalize(mimeType, fileName)) {
        "audio/mpeg" -> "mp3"
        "audio/aac" -> "aac"
        else -> "m4a"
    }

    /**
     * With no dot the result is "", which matches no key. "a.tar.MP3" gives "mp3".
     */
    private fun extension(fileName: String?) = fileName?.substringAfterLast('.', "")?.trim()?.lowercase().orEmpty()
}
