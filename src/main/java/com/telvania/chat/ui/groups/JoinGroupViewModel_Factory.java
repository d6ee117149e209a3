/*
 * Creates JoinGroupViewModel from a SavedStateHandle and a ChatRepository; get() asks both
 * providers for a value each time and builds a fresh view model through newInstance.
 */
package com.telvania.chat.ui.groups;

import androidx.lifecycle.SavedStateHandle;

import com.telvania.chat.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JoinGroupViewModel_Factory implements Factory<JoinGroupViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<ChatRepository> repositoryProvider;

  public JoinGroupViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<ChatRepository> repositoryProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public JoinGroupViewModel get() {
    // The handle comes first to match the constructor's parameter order.
    return newInstance(savedStateProvider.get(), repositoryProvider.get());
  }

  /**
   * Stores the providers only; nothing is resolved until get() runs.
   */
  public static JoinGroupViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<ChatRepository> repositoryProvider) {
    return new JoinGroupViewModel_Factory(savedStateProvider, repositoryProvider);
  }

  /**
   * Callers holding the two values can skip the providers.
   */
  public static JoinGroupViewModel newInstance(SavedStateHandle savedState,
      ChatRepository repository) {
    return new JoinGroupViewModel(savedState, repository);
  }
}
