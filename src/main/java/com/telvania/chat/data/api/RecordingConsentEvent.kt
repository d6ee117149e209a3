/*
 * Wraps a single RecordingConsent value, which defaults to a freshly constructed one.
 */
package com.telvania.chat.data.api

data class RecordingConsentEvent(
    val consent: RecordingConsent = RecordingConsent()
)
