/*
 * Carries one report, defaulting to a new ConversationReport when omitted.
 */
package com.telvania.chat.data.api

data class ConversationReportEvent(
    val report: ConversationReport = ConversationReport(),
)
