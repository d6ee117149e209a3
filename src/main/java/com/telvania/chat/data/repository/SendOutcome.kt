package com.telvania.chat.data.repository

/**
 * Result of sending to the server.
 */
internal enum class SendOutcome { SENT, NETWORK_ERROR, FAILED }
