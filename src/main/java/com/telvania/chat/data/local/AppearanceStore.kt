package com.telvania.chat.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps a single DataStore for the appearance file.
 */
val Context.appearanceDataStore: DataStore<Preferences> by preferencesDataStore(name = "appearance")
