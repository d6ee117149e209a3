/*
 * Steps video quality down or up from successive metrics using streak counters. Two bad samples in
 * a row lower quality one level, and two severe samples in a row drop it straight to audio only.
 * Six good samples in a row raise it one level. Any other sample resets both counters, so a streak
 * must be unbroken.
 */
package com.telvania.chat.call

class MediaQualityPolicy {
    var current: VideoQuality = VideoQuality.HIGH
        private set
    private var badSamples = 0
    private var goodSamples = 0

    fun evaluate(metrics: CallQualityMetrics): VideoQuality {
        when {
            metrics.isSevere() -> {
                badSamples += 1
                goodSamples = 0
                // Severe and bad samples share one counter, so a bad sample followed by a severe
                // one also jumps straight to audio only.
                if (badSamples >= 2) {
                    current = VideoQuality.AUDIO_ONLY
                    badSamples = 0
                }
            }
            metrics.isBad() -> {
                badSamples += 1
                goodSamples = 0
                if (badSamples >= 2) {
                    current = VideoQuality.worse(current)
                    badSamples = 0
                }
            }
            metrics.isGood() -> {
                goodSamples += 1
                badSamples = 0
                // While quality is already HIGH, the good counter keeps growing and is never reset
                // here.
                if (goodSamples >= GOOD_SAMPLES_TO_RECOVER && current != VideoQuality.HIGH) {
                    current = VideoQuality.better(current)
                    goodSamples = 0
                }
            }
            else -> {
                badSamples = 0
                goodSamples = 0
            }
        }
        return current
    }

    fun reset() {
        current = VideoQuality.HIGH
        badSamples = 0
        goodSamples = 0
    }

    private fun CallQualityMetrics.isBad(): Boolean =
        (rttMs ?: 0.0) > 500.0 || (jitterMs ?: 0.0) > 100.0 || (packetLoss ?: 0.0) > 0.12

    private fun CallQualityMetrics.isSevere(): Boolean =
        (rttMs ?: 0.0) > 1500.0 || (packetLoss ?: 0.0) > 0.35

    private fun CallQualityMetrics.isGood(): Boolean {
        // When neither RTT nor loss is known, a sample never counts as good, while isBad treats
        // missing values as zero.
        if (rttMs == null && packetLoss == null) return false

        return (rttMs == null || rttMs < 300.0) &&
            (jitterMs == null || jitterMs < 50.0) &&
            (packetLoss == null || packetLoss < 0.03)
    }

    companion object {
        const val GOOD_SAMPLES_TO_RECOVER = 6
    }
}
