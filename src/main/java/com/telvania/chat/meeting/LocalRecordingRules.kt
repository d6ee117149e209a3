/*
 * Pure checks for starting and continuing a recording. startError tests a busy phase first, then
 * the authorization, then free space (64 MiB = 67,108,864 bytes), and returns null when all pass.
 * The running threshold of 16 MiB is lower, so a recording that has just started is not stopped at
 * once.
 */
package com.telvania.chat.meeting

import android.app.Activity

object LocalRecordingRules {
    const val MIN_START_FREE_BYTES = 64L * 1024L * 1024L
    const val MIN_RECORDING_FREE_BYTES = 16L * 1024L * 1024L

    fun startError(
        resultCode: Int, hasResultData: Boolean, phase: LocalRecordingPhase, freeBytes: Long
    ): String? = when {
        phase != LocalRecordingPhase.IDLE -> "已有本地录制任务"
        resultCode != Activity.RESULT_OK || !hasResultData -> "必须完成本次系统屏幕录制授权"
        freeBytes < MIN_START_FREE_BYTES -> "可用空间不足 64 MiB，无法开始本地录制"
        else -> null
    }

    fun mustStopForSpace(freeBytes: Long): Boolean = freeBytes < MIN_RECORDING_FREE_BYTES
}
