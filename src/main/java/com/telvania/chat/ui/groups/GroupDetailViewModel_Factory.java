/*
 * Creates GroupDetailViewModel from a SavedStateHandle, a ChatRepository and a SessionRepository.
 * All three providers are queried on each get(), in constructor order, and the values go to
 * newInstance, so each call yields a separate view model while whether the repositories are shared
 * depends on their providers.
 */
package com.telvania.chat.ui.groups;

import androidx.lifecycle.SavedStateHandle;

import com.telvania.chat.data.repository.ChatRepository;
import com.telvania.chat.data.repository.SessionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GroupDetailViewModel_Factory implements Factory<GroupDetailViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<ChatRepository> repositoryProvider;

  private final Provider<SessionRepository> sessionProvider;

  public GroupDetailViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<ChatRepository> repositoryProvider, Provider<SessionRepository> sessionProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repositoryProvider = repositoryProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public GroupDetailViewModel get() {
    // Swapping the two repository arguments would not compile, as their types differ, but the
    // handle must stay first.
    return newInstance(savedStateProvider.get(), repositoryProvider.get(), sessionProvider.get());
  }

  public static GroupDetailViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<ChatRepository> repositoryProvider, Provider<SessionRepository> sessionProvider) {
    return new GroupDetailViewModel_Factory(savedStateProvider, repositoryProvider, sessionProvider);
  }

  /**
   * Builds the view model straight from supplied values.
   */
  public static GroupDetailViewModel newInstance(SavedStateHandle savedState,
      ChatRepository repository, SessionRepository session) {
    return new GroupDetailViewModel(savedState, repository, session);
  }
}
