/*
 * Defines four fixed filter values, compared by identity as enum constants.
 */
package com.telvania.chat.ui.main

enum class ConversationFilter { ALL, UNREAD, ARCHIVED, HIDDEN }
