package com.telvania.chat.meeting

/**
 * generation is read once, so fail receives the same value that joinOnce was given.
 */
internal suspend fun MeetingManager.joinOnceOrFail() {
    val current = generation
    try {
        joinOnce(current)
    } catch (e: Exception) {
        fail(current, e)
    }
}
