/*
 * Names the phases of a call, from idle through dialing or incoming and connecting to connected
 * and ended.
 */
package com.telvania.chat.call

enum class CallPhase {
    IDLE,
    DIALING,
    INCOMING,
    CONNECTING,
    CONNECTED,
    ENDED
}
