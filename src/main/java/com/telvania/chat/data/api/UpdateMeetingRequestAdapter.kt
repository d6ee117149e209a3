package com.telvania.chat.data.api

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Serializes [UpdateMeetingRequest].
 * `password` and `rrule` are three-state fields (absent / null / value), so they are
 * written by hand instead of relying on Gson reflection — see [UpdateMeetingRequest].
 * The class is write-only; reading it back is unsupported.
 */
class UpdateMeetingRequestAdapter : TypeAdapter<UpdateMeetingRequest>() {
    override fun write(out: JsonWriter, value: UpdateMeetingRequest?) {
        // A null request becomes JSON null rather than an empty object.
        if (value == null) {
            out.nullValue()
            return
        }
        out.beginObject()

        value.title?.let { out.name("title").value(it) }
        value.durationMinutes?.let { out.name("durationMinutes").value(it) }
        value.timeZone?.let { out.name("timeZone").value(it) }
        value.localStartAt?.let { out.name("localStartAt").value(it) }
        // Three states: a value is written as is, null with includeNullRrule becomes explicit JSON
        // null, otherwise the key is left out.
        if (value.rrule != null || value.includeNullRrule) {
            out.name("rrule")
            if (value.rrule == null) out.explicitNull() else out.value(value.rrule)
        }
        // Same three states as rrule, driven by includeNullPassword.
        if (value.password != null || value.includeNullPassword) {
            out.name("password")
            if (value.password == null) out.explicitNull() else out.value(value.password)
        }
        value.waitingRoomEnabled?.let { out.name("waitingRoomEnabled").value(it) }
        value.recordingPolicy?.let { out.name("recordingPolicy").value(it) }
        // Always written, since revision is non-null.
        out.name("revision").value(value.revision)

        out.endObject()
    }

    /**
     * A writer that leaves nulls out (Gson's default, as the app's is) would drop the name with the
     * null, so nulls are switched on for this one value.
     */
    private fun JsonWriter.explicitNull() {
        val previousSerializeNulls = serializeNulls
        this.serializeNulls = true
        nullValue()
        this.serializeNulls = previousSerializeNulls
    }

    override fun read(input: JsonReader): UpdateMeetingRequest =
        throw UnsupportedOperationException("UpdateMeetingRequest is write-only")
}
