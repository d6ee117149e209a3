/*
 * Persists app-lock PIN material and a biometric toggle in the "app_lock" Preferences DataStore.
 * savePin Base64-encodes the salt and verifier and writes them, with the iteration count, in one
 * edit. snapshot reads the store once and rebuilds an AppLockSnapshot from those keys, and clear
 * removes every key. The biometric flag depends on the PIN: it can only be stored while a salt or
 * verifier exists, and snapshot reports it as false whenever neither is present.
 */
package com.telvania.chat.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Base64
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class AppLockStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val saltKey = stringPreferencesKey("pin_salt")
    private val verifierKey = stringPreferencesKey("pin_verifier")
    private val iterationsKey = intPreferencesKey("pin_iterations")
    private val biometricKey = booleanPreferencesKey("biometric_enabled")

    suspend fun snapshot(): AppLockSnapshot {
        val prefs = context.appLockDataStore.data.first()
        val salt = prefs[saltKey]
        val verifier = prefs[verifierKey]
        // Either key alone counts as enabled, so pinEnabled can be true while credentials stays
        // null until both keys exist.
        val pinEnabled = salt != null || verifier != null
        return AppLockSnapshot(
            pinEnabled = pinEnabled,
            biometricEnabled = pinEnabled && prefs[biometricKey] == true,
            credentials = if (salt != null && verifier != null) {
                // Salt and verifier are passed on still Base64-encoded. A missing iteration count
                // becomes 0.
                AppLockCredentials(salt, verifier, prefs[iterationsKey] ?: 0)
            } else {
                null
            },
        )
    }

    suspend fun savePin(salt: ByteArray, verifier: ByteArray, iterations: Int) {
        // Empty arrays or a count of zero or less throw IllegalArgumentException before anything
        // is written.
        require(salt.isNotEmpty() && verifier.isNotEmpty() && iterations > 0)
        context.appLockDataStore.edit { prefs ->
            prefs[saltKey] = Base64.getEncoder().encodeToString(salt)
            prefs[verifierKey] = Base64.getEncoder().encodeToString(verifier)
            prefs[iterationsKey] = iterations
        }
    }

    suspend fun setBiometricEnabled(enabled: Boolean) {
        context.appLockDataStore.edit { prefs ->
            val hasCredential = prefs[saltKey] != null || prefs[verifierKey] != null
            if (enabled && hasCredential) {
                prefs[biometricKey] = true
            } else {
                prefs.remove(biometricKey)
            }
        }
    }

    suspend fun clear() {
        context.appLockDataStore.edit { it.clear() }
    }
}

private val Context.appLockDataStore by preferencesDataStore(name = "app_lock")
