/*
 * Account security status, where the two-factor flag defaults to false.
 */
package com.telvania.chat.data.api

data class SecurityStatus(val twoFactorEnabled: Boolean = false)
