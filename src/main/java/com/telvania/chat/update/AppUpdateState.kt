/*
 * Models each stage of the app update flow as one sealed set of states, so callers can branch over
 * all of them. The download and install states carry the update info, and the later ones also
 * carry the downloaded APK file.
 */
package com.telvania.chat.update

import java.io.File
import kotlin.ranges.coerceIn

sealed interface AppUpdateState {
    data object Idle : AppUpdateState
    data class Checking(val manual: Boolean) : AppUpdateState
    data object UpToDate : AppUpdateState {
        override fun toString(): String = ""
    }
    data class Available(val info: AppUpdateInfo) : AppUpdateState
    data class Downloading(
        val info: AppUpdateInfo,
        val downloadedBytes: Long = 0
    ) : AppUpdateState {
        /**
         * Fraction of info.size downloaded so far, clamped to 0..1. For example, 5,000 of 20,000
         * bytes gives 0.25, and any overshoot caps at 1.
         */
        val progress: Float
            get() = (downloadedBytes.toDouble() / info.size).toFloat().coerceIn(0f, 1f)
    }
    data class ReadyToInstall(
        val info: AppUpdateInfo,
        val apk: File
    ) : AppUpdateState
    data class InstallPermissionRequired(
        val info: AppUpdateInfo,
        val apk: File
    ) : AppUpdateState
    data class Error(
        val message: String,
        val info: AppUpdateInfo? = null
    ) : AppUpdateState
}
