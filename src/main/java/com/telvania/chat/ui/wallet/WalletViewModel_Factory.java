/*
 * Builds WalletViewModel instances for Dagger. The factory keeps three providers and, on each
 * get(), pulls a value from each. It passes them in fixed order to newInstance, which calls the
 * WalletViewModel constructor.
 */
package com.telvania.chat.ui.wallet;

import androidx.lifecycle.SavedStateHandle;

import com.telvania.chat.data.repository.ChatRepository;
import com.telvania.chat.data.repository.WalletRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WalletViewModel_Factory implements Factory<WalletViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<WalletRepository> repositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  public WalletViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<WalletRepository> repositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repositoryProvider = repositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  @Override
  public WalletViewModel get() {
    // Providers are resolved anew on every call. Whether instances share saved state or
    // repositories therefore depends on how those providers are scoped.
    return newInstance(savedStateProvider.get(), repositoryProvider.get(), chatRepositoryProvider.get());
  }

  /**
   * Only wraps the providers. Nothing is resolved until get() runs, so a failing provider throws
   * from get() and not here.
   */
  public static WalletViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<WalletRepository> repositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    return new WalletViewModel_Factory(savedStateProvider, repositoryProvider, chatRepositoryProvider);
  }

  /**
   * Lets callers that already hold the arguments construct the view model without providers.
   * Argument order must match the WalletViewModel constructor.
   */
  public static WalletViewModel newInstance(SavedStateHandle savedStateHandle,
      WalletRepository repository, ChatRepository chatRepository) {
    return new WalletViewModel(savedStateHandle, repository, chatRepository);
  }
}
