/*
 * Request body carrying a single emoji string for a reaction.
 */
package com.telvania.chat.data.api

data class ReactionRequest(val emoji: String)
