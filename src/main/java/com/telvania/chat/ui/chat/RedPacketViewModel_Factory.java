/*
 * Creates RedPacketViewModel from a SavedStateHandle and a ChatRepository, each pulled from its
 * provider on every get() and passed on through newInstance.
 */
package com.telvania.chat.ui.chat;

import androidx.lifecycle.SavedStateHandle;

import com.telvania.chat.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RedPacketViewModel_Factory implements Factory<RedPacketViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<ChatRepository> repositoryProvider;

  public RedPacketViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<ChatRepository> repositoryProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public RedPacketViewModel get() {
    // The saved-state handle is resolved first; the order must match the constructor, which takes
    // the handle before the repository.
    return newInstance(savedStateProvider.get(), repositoryProvider.get());
  }

  /**
   * Static builder that just stores the providers for later get() calls.
   */
  public static RedPacketViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<ChatRepository> repositoryProvider) {
    return new RedPacketViewModel_Factory(savedStateProvider, repositoryProvider);
  }

  public static RedPacketViewModel newInstance(SavedStateHandle savedState,
      ChatRepository repository) {
    return new RedPacketViewModel(savedState, repository);
  }
}
