package com.telvania.chat.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Keep this delegate top-level so only one DataStore ever opens the "session" file.
 */
val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session")
