/*
 * Fixed video presets ordered by level, from HIGH at 0 to AUDIO_ONLY at 3, with worse and better
 * each moving one level.
 */
package com.telvania.chat.call

data class VideoQuality(
    val level: Int,
    val width: Int,
    val height: Int,
    val fps: Int,
    val maxBitrateBps: Int,
    val videoEnabled: Boolean,
) {
    companion object {
        val HIGH = VideoQuality(0, 1280, 720, 30, 2_000_000, true)
        val MEDIUM = VideoQuality(1, 640, 360, 20, 800_000, true)
        val LOW = VideoQuality(2, 320, 180, 10, 250_000, true)
        val AUDIO_ONLY = VideoQuality(3, 320, 180, 10, 50_000, false)

        /**
         * Any level other than 0 or 1, including AUDIO_ONLY itself, maps to AUDIO_ONLY.
         */
        fun worse(current: VideoQuality): VideoQuality = when (current.level) {
            0 -> MEDIUM
            1 -> LOW
            else -> AUDIO_ONLY
        }

        /**
         * Levels 0 and 1 both map to HIGH.
         */
        fun better(current: VideoQuality): VideoQuality = when (current.level) {
            3 -> LOW
            2 -> MEDIUM
            else -> HIGH
        }
    }
}
