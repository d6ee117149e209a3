/*
 * Turns a group policy update into a JSON object holding only the settings it carries, as a Gson
 * adapter that can write but never read. Each nullable setting adds its key only when non-null, so
 * a missing setting leaves no trace in the output. Capacity is the one field that can be written
 * as an explicit null, controlled by includeCapacity. Reading through this adapter always throws.
 */
package com.telvania.chat.data.api

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class UpdateGroupPolicyRequestAdapter : TypeAdapter<UpdateGroupPolicyRequest>() {
    override fun write(out: JsonWriter, value: UpdateGroupPolicyRequest?) {
        // A null request becomes a bare JSON null, not an empty object.
        if (value == null) {
            out.nullValue()
            return
        }
        out.beginObject()
        // Every setting from here on follows one rule: a null property writes no key, so a request
        // with only allMuted = true yields {"allMuted":true}.
        value.deliveryMode?.let { out.name("deliveryMode").value(it) }
        value.slowModeSeconds?.let { out.name("slowModeSeconds").value(it) }
        value.slowModeExemptAdmins?.let { out.name("slowModeExemptAdmins").value(it) }
        value.antiAbuseEnabled?.let { out.name("antiAbuseEnabled").value(it) }
        value.sampleRate?.let { out.name("sampleRate").value(it) }
        value.memberMessageDeleteEnabled?.let { out.name("memberMessageDeleteEnabled").value(it) }
        value.allMuted?.let { out.name("allMuted").value(it) }
        value.memberDirectChatEnabled?.let { out.name("memberDirectChatEnabled").value(it) }
        value.memberInviteEnabled?.let { out.name("memberInviteEnabled").value(it) }
        value.memberUserIdVisibilityEnabled?.let { out.name("memberUserIdVisibilityEnabled").value(it) }
        value.photoMessagesEnabled?.let { out.name("photoMessagesEnabled").value(it) }
        value.videoFileMessagesEnabled?.let { out.name("videoFileMessagesEnabled").value(it) }
        value.videoMessagesEnabled?.let { out.name("videoMessagesEnabled").value(it) }
        value.voiceMessagesEnabled?.let { out.name("voiceMessagesEnabled").value(it) }
        value.fileMessagesEnabled?.let { out.name("fileMessagesEnabled").value(it) }
        value.linkMessagesEnabled?.let { out.name("linkMessagesEnabled").value(it) }
        value.memberJoinNoticeEnabled?.let { out.name("memberJoinNoticeEnabled").value(it) }
        value.clearHistoryEnabled?.let { out.name("clearHistoryEnabled").value(it) }
        value.directJoinEnabled?.let { out.name("directJoinEnabled").value(it) }
        value.contactCardsEnabled?.let { out.name("contactCardsEnabled").value(it) }
        value.readReceiptsEnabled?.let { out.name("readReceiptsEnabled").value(it) }
        value.readReceiptsAdminsOnly?.let { out.name("readReceiptsAdminsOnly").value(it) }
        // Capacity is written even when null, so the server can clear it
        if (value.includeCapacity || value.capacity != null) {
            // JsonWriter drops a name followed by nullValue while serializeNulls is off, so the
            // flag is forced on for this field alone.
            val previousSerializeNulls = out.serializeNulls
            try {
                out.serializeNulls = true
                out.name("capacity")
                if (value.capacity == null) out.nullValue() else out.value(value.capacity)
            } finally {
                // Restoring in finally keeps the caller's null handling for later output even if
                // writing capacity throws.
                out.serializeNulls = previousSerializeNulls
            }
        }
        out.endObject()
    }

    override fun read(input: JsonReader): UpdateGroupPolicyRequest {
        // Any attempt to parse this type with this adapter fails.
        throw UnsupportedOperationException("UpdateGroupPolicyRequest is write-only")
    }
}
