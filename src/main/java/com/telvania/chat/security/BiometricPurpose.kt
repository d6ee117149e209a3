/*
 * Why a biometric prompt is shown: to unlock, or to enable biometrics.
 */
package com.telvania.chat.security

enum class BiometricPurpose { UNLOCK, ENABLE }
