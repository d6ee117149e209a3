/*
 * Builds the JSON body for an UpdatePrivacyRequest by hand, so only the settings that were
 * supplied are sent; reading is not supported. Each string or boolean setting goes through
 * optionalField, which drops it when null. The auto-delete field is the exception: it can be
 * written as an explicit JSON null. To do that, the writer's serializeNulls flag is switched on
 * for that one field and restored afterwards.
 */
package com.telvania.chat.data.api

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class UpdatePrivacyRequestAdapter : TypeAdapter<UpdatePrivacyRequest>() {
    override fun write(out: JsonWriter, value: UpdatePrivacyRequest?) {
        if (value == null) {
            out.nullValue()
            return
        }
        out.beginObject()
        out.optionalField("friendRequestPolicy", value.friendRequestPolicy)
        out.optionalField("lastSeenVisibility", value.lastSeenVisibility)
        out.optionalField("avatarVisibility", value.avatarVisibility)
        out.optionalField("bioVisibility", value.bioVisibility)
        out.optionalField("forwardedMessagesVisibility", value.forwardedMessagesVisibility)
        out.optionalField("callsVisibility", value.callsVisibility)
        out.optionalField("groupsVisibility", value.groupsVisibility)
        out.optionalField("allowStrangerMessages", value.allowStrangerMessages)
        out.optionalField("discoverByUsername", value.discoverByUsername)
        out.optionalField("discoverByDisplayName", value.discoverByDisplayName)
        // The field is written when it was asked for or holds a value. For example,
        // includeDefaultAutoDelete true with null seconds gives "defaultAutoDeleteAfterSeconds":
        // null, which optionalField could never produce.
        if (value.includeDefaultAutoDelete || value.defaultAutoDeleteAfterSeconds != null) {
            val previousSerializeNulls = out.serializeNulls
            try {
                // If serializeNulls were false, JsonWriter would silently drop both the pending
                // name and the null value.
                out.serializeNulls = true
                out.name("defaultAutoDeleteAfterSeconds")
                if (value.defaultAutoDeleteAfterSeconds == null) {
                    out.nullValue()
                } else {
                    out.value(value.defaultAutoDeleteAfterSeconds)
                }
            } finally {
                // Restoring the flag in finally keeps the caller's null handling for the rest of
                // this writer, even if writing throws.
                out.serializeNulls = previousSerializeNulls
            }
        }
        out.endObject()
    }

    override fun read(input: JsonReader): UpdatePrivacyRequest? {
        throw UnsupportedOperationException("UpdatePrivacyRequest is write-only")
    }

    /**
     * When the value is null, neither the name nor the value is written.
     */
    private fun JsonWriter.optionalField(name: String, value: String?) {
        if (value != null) name(name).value(value)
    }

    private fun JsonWriter.optionalField(name: String, value: Boolean?) {
        if (value != null) name(name).value(value)
    }
}
