/*
 * Lifecycle stages a meeting moves through, from idle to ended.
 */
package com.telvania.chat.meeting

enum class MeetingPhase {
    IDLE, WAITING_ROOM, CONSENT_REQUIRED, CONNECTING, CONNECTED, RECONNECTING, ENDED
}
