/*
 * Creates VoicePlayer objects around a ChatRepository, the same dependency that OutboxWorker
 * takes, fetched from the provider on each get.
 */
package com.telvania.chat.media;

import com.telvania.chat.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VoicePlayer_Factory implements Factory<VoicePlayer> {
  private final Provider<ChatRepository> repositoryProvider;

  public VoicePlayer_Factory(Provider<ChatRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public VoicePlayer get() {
    return newInstance(repositoryProvider.get());
  }

  public static VoicePlayer_Factory create(Provider<ChatRepository> repositoryProvider) {
    return new VoicePlayer_Factory(repositoryProvider);
  }

  /**
   * Calls the constructor directly; this factory caches nothing, so two get calls yield two
   * players.
   */
  public static VoicePlayer newInstance(ChatRepository repository) {
    return new VoicePlayer(repository);
  }
}
