package com.telvania.chat.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telvania.chat.data.api.AuthResponse
import com.telvania.chat.data.api.User
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Keep this delegate top-level so only one DataStore ever opens the "session" file.
 */
val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

/**
 * The signed-in accounts and which one is current. Each account keeps its own user and token pair,
 * so switching accounts needs no new sign-in.
 */
@Singleton
class TokenStore @Inject constructor(@ApplicationContext private val context: Context) {
    private val gson = Gson()
    private val accountsKey = stringPreferencesKey("accounts")
    private val currentKey = stringPreferencesKey("current_user_id")
    private val accountListType = object : TypeToken<List<StoredAccount>>() {}.type

    private fun Preferences.accounts(): List<StoredAccount> =
        this[accountsKey]?.let { gson.fromJson<List<StoredAccount>>(it, accountListType) }.orEmpty()

    private fun Preferences.current(): StoredAccount? {
        val id = this[currentKey] ?: return null
        return accounts().firstOrNull { it.user.id == id }
    }

    private fun MutablePreferences.putAccounts(accounts: List<StoredAccount>, currentId: String?) {
        this[accountsKey] = gson.toJson(accounts)
        if (currentId == null) remove(currentKey) else this[currentKey] = currentId
    }

    val user: Flow<User?> = context.sessionDataStore.data.map { it.current()?.user }.distinctUntilChanged()

    val users: Flow<List<User>> = context.sessionDataStore.data.map { prefs -> prefs.accounts().map { it.user } }
        .distinctUntilChanged()

    suspend fun currentUser(): User? = user.first()

    suspend fun currentSession(): AuthResponse? = context.sessionDataStore.data.first().current()?.let {
        AuthResponse(it.accessToken, it.refreshToken, it.accessTokenExpiresAt, it.user)
    }

    /** Stores a new sign-in and makes it the current account, replacing an older entry of the same user. */
    suspend fun save(response: AuthResponse) {
        context.sessionDataStore.edit { prefs ->
            val account = StoredAccount(
                user = response.user,
                accessToken = response.accessToken,
                refreshToken = response.refreshToken,
                accessTokenExpiresAt = response.accessTokenExpiresAt,
            )
            prefs.putAccounts(prefs.accounts().filterNot { it.user.id == response.user.id } + account, response.user.id)
        }
    }

    /**
     * Stores a refreshed token pair, but only while [accountId] is still current and still holds the
     * refresh token that was sent; otherwise the pair is dropped and false is returned.
     */
    suspend fun saveRefreshed(refreshed: AuthResponse, accountId: String, sentRefreshToken: String): Boolean {
        var saved = false
        context.sessionDataStore.edit { prefs ->
            val current = prefs.current()
            if (current == null || current.user.id != accountId || current.refreshToken != sentRefreshToken) return@edit
            val updated = current.copy(
                user = refreshed.user.takeIf { it.id == accountId } ?: current.user,
                accessToken = refreshed.accessToken,
                refreshToken = refreshed.refreshToken,
                accessTokenExpiresAt = refreshed.accessTokenExpiresAt,
            )
            prefs.putAccounts(prefs.accounts().map { if (it.user.id == accountId) updated else it }, accountId)
            saved = true
        }
        return saved
    }

    /** Replaces the stored profile of the user it belongs to. */
    suspend fun saveUser(user: User) {
        context.sessionDataStore.edit { prefs ->
            val accounts = prefs.accounts()
            if (accounts.none { it.user.id == user.id }) return@edit
            prefs.putAccounts(accounts.map { if (it.user.id == user.id) it.copy(user = user) else it }, prefs[currentKey])
        }
    }

    /**
     * Removes an account. With [refreshToken], only an entry that still holds that token is removed.
     * When the current account goes, the next remaining one becomes current.
     */
    suspend fun removeCurrentAccount(userId: String, refreshToken: String? = null) {
        context.sessionDataStore.edit { prefs ->
            val accounts = prefs.accounts()
            val target = accounts.firstOrNull { it.user.id == userId } ?: return@edit
            if (refreshToken != null && target.refreshToken != refreshToken) return@edit
            val remaining = accounts - target
            val currentId = prefs[currentKey]?.takeIf { it != userId } ?: remaining.firstOrNull()?.user?.id
            prefs.putAccounts(remaining, currentId)
        }
    }

    /** Makes a stored account current; false when no such account is stored. */
    suspend fun switchAccount(userId: String): Boolean {
        var switched = false
        context.sessionDataStore.edit { prefs ->
            if (prefs.accounts().any { it.user.id == userId }) {
                prefs[currentKey] = userId
                switched = true
            }
        }
        return switched
    }

    suspend fun clear() {
        context.sessionDataStore.edit { it.clear() }
    }
}
