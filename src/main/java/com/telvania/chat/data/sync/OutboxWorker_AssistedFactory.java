/*
 * Marks a Dagger assisted factory that builds OutboxWorker instances for Hilt's WorkManager
 * integration.
 */
package com.telvania.chat.data.sync;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface OutboxWorker_AssistedFactory
    extends WorkerAssistedFactory<OutboxWorker> {
}
