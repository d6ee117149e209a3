package com.telvania.chat.data.repository

/**
 * Result of sending to the server.
 */
private enum class SendOutcome { SENT, NETWORK_ERROR, FAILED }
