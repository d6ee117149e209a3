/*
 * Holds the update limits, the test that keeps checks from replacing a pending download or
 * install, and the choice of download directory.
 */
@file:JvmName("AppUpdateManagerKt")

package com.telvania.chat.update

import android.content.Context
import android.os.Environment
import java.io.File

const val APK_MIME_TYPE = "application/vnd.android.package-archive"
const val MAX_APK_BYTES = 512L * 1024L * 1024L
/**
 * Four hours between automatic checks.
 */
const val UPDATE_CHECK_INTERVAL_MILLIS = 4L * 60L * 60L * 1000L

internal fun AppUpdateState.blocksUpdateCheck(): Boolean =
    this is AppUpdateState.Downloading ||
        this is AppUpdateState.ReadyToInstall ||
        this is AppUpdateState.InstallPermissionRequired

/**
 * Falls back to the internal cache when getExternalFilesDir returns null.
 */
internal fun updateDownloadDirectory(context: Context): File =
    context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        ?.let { File(it, "updates") }
        ?: File(context.cacheDir, "updates")
