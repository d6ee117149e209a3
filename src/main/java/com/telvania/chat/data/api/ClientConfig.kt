/*
 * Holds feature flags and raw JSON settings; by default every key in ClientFeatures is switched
 * on.
 */
package com.telvania.chat.data.api

import com.google.gson.JsonElement

data class ClientConfig(
    val generatedAt: String = "",
    val features: Map<String, Boolean> = ClientFeatures.keys.associateWith { true },
    val settings: Map<String, JsonElement> = emptyMap(),
) {
    // A key missing from features counts as enabled, so only an explicit false turns a feature
    // off.
    fun isEnabled(key: String): Boolean {
        return features[key] != false
    }
}
