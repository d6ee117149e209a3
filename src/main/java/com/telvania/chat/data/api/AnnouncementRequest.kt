/*
 * Carries a single announcement string, which must not be null.
 */
package com.telvania.chat.data.api

data class AnnouncementRequest(val announcement: String)
