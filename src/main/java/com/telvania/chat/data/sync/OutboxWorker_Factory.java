/*
 * Builds OutboxWorker instances by combining the Context and WorkerParameters supplied at run time
 * with a ChatRepository taken from the injected provider.
 */
package com.telvania.chat.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.telvania.chat.data.repository.ChatRepository;

import javax.inject.Provider;

public final class OutboxWorker_Factory {
  private final Provider<ChatRepository> repositoryProvider;

  public OutboxWorker_Factory(Provider<ChatRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  public OutboxWorker get(Context context, WorkerParameters params) {
    // A repository is requested from the provider on every call, so whether workers share one
    // repository depends on how that provider is scoped.
    return newInstance(context, params, repositoryProvider.get());
  }

  public static OutboxWorker_Factory create(Provider<ChatRepository> repositoryProvider) {
    return new OutboxWorker_Factory(repositoryProvider);
  }

  public static OutboxWorker newInstance(Context context, WorkerParameters params,
      ChatRepository repository) {
    return new OutboxWorker(context, params, repository);
  }
}
