/*
 * Why a biometric prompt is shown: to unlock, or to enable biometrics.
 */
package com.telvania.chat.security

internal enum class BiometricPurpose { UNLOCK, ENABLE }
