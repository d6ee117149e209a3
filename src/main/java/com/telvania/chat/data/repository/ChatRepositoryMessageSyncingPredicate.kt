/*
 * Reports syncing when everything is loading or this conversation's id is loading.
 */
package com.telvania.chat.data.repository

internal fun messageSyncingPredicate(
    conversationId: String,
    loadingIds: Set<String>,
    loadAll: Boolean
): Boolean = loadAll || loadingIds.contains(conversationId)
