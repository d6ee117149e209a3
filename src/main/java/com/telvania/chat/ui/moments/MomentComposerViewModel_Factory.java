/*
 * Builds MomentComposerViewModel for Dagger from one MomentRepository provider. The provider is
 * resolved anew on each get call and handed to newInstance, which calls the constructor directly.
 */
package com.telvania.chat.ui.moments;

import com.telvania.chat.data.repository.MomentRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MomentComposerViewModel_Factory implements Factory<MomentComposerViewModel> {
  private final Provider<MomentRepository> repositoryProvider;

  public MomentComposerViewModel_Factory(Provider<MomentRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public MomentComposerViewModel get() {
    // No result is cached here; whether view models share one repository depends on the provider's
    // scope.
    return newInstance(repositoryProvider.get());
  }

  public static MomentComposerViewModel_Factory create(
      Provider<MomentRepository> repositoryProvider) {
    return new MomentComposerViewModel_Factory(repositoryProvider);
  }

  /**
   * Lets callers that already hold a repository build the view model without going through a
   * provider.
   */
  public static MomentComposerViewModel newInstance(MomentRepository repository) {
    return new MomentComposerViewModel(repository);
  }
}
