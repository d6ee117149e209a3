/*
 * Partial meeting update sent as JSON: null fields are left out, and revision is always written.
 */
package com.telvania.chat.data.api

import com.google.gson.annotations.JsonAdapter

/**
 * Only the include flags can turn a null rrule or password into an explicit JSON null, and the
 * flags themselves are never written.
 */
@JsonAdapter(UpdateMeetingRequestAdapter::class)
data class UpdateMeetingRequest(
    val title: String? = null,
    val durationMinutes: Int? = null,
    val timeZone: String? = null,
    val localStartAt: String? = null,
    val rrule: String? = null,
    val password: String? = null,
    val waitingRoomEnabled: Boolean? = null,
    val recordingPolicy: String? = null,
    val revision: Int,
    @Transient val includeNullRrule: Boolean = false,
    @Transient val includeNullPassword: Boolean = false,
)
