/*
 * Turns BiometricPrompt error codes into Chinese messages, most of which point the user to the
 * PIN. Unknown codes get a generic failure message.
 */
package com.telvania.chat.security

private const val BIOMETRIC_KEY_ALIAS = "ysm_app_lock_biometric"

/** Maps BiometricPrompt error codes to user-facing messages. */
fun biometricErrorMessage(errorCode: Int): String = when (errorCode) {
    1, 12 -> "设备生物识别不可用，请使用 PIN"
    2 -> "无法处理生物识别，请重试或使用 PIN"
    3 -> "生物识别验证超时，请重试或使用 PIN"
    4 -> "设备存储空间不足，无法完成生物识别"
    7, 9 -> "生物识别已锁定，请使用 PIN"
    11 -> "设备未登记生物识别，请使用 PIN"
    14 -> "未设置设备锁屏凭据，请使用 PIN"
    15 -> "请先完成设备安全更新，再使用生物识别"
    else -> "生物识别失败，请使用 PIN"
}
