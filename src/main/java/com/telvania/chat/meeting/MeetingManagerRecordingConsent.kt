package com.telvania.chat.meeting

/**
 * generation is read twice, so fail receives the value current when joinOnce throws.
 */
internal suspend fun MeetingManager.joinOnceOrFail() {
    try {
        joinOnce(generation)
    } catch (e: Exception) {
        fail(generation, e)
    }
}
