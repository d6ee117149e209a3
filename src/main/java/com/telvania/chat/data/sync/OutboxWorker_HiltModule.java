/*
 * Registers the OutboxWorker assisted factory in a multibinding map keyed by the worker's fully
 * qualified class name, so a lookup by that exact string yields it.
 */
package com.telvania.chat.data.sync;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface OutboxWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.telvania.chat.data.sync.OutboxWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(OutboxWorker_AssistedFactory factory);
}
