/*
 * Maps a permission check into granted, denied and permanently denied flags, either from a fresh
 * request result or from a later re-inspection.
 */
package com.telvania.chat.meeting

internal object MeetingPermissionRules {
    /**
     * Permanent denial needs a request that was made with no rationale offered.
     */
    fun fromResult(granted: Boolean, requested: Boolean, shouldShowRationale: Boolean): DevicePermissionState =
        DevicePermissionState(
            granted = granted,
            denied = !granted,
            permanentlyDenied = !granted && requested && !shouldShowRationale
        )

    fun fromInspection(granted: Boolean, previous: DevicePermissionState): DevicePermissionState =
        DevicePermissionState(
            granted = granted,
            denied = !granted,
            // 未授权时保留之前已知的彻底拒绝状态
            permanentlyDenied = !granted && previous.permanentlyDenied
        )
}
