/*
 * Builds ProfileViewModel instances for dependency injection from two providers, one for the
 * session repository and one for the update manager. The injector calls create once to wrap the
 * providers, then get on each request; get pulls values from both providers and passes them to
 * newInstance, which calls the constructor directly.
 */
package com.telvania.chat.ui.profile;

import com.telvania.chat.data.repository.SessionRepository;
import com.telvania.chat.update.AppUpdateManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<SessionRepository> repositoryProvider;

  private final Provider<AppUpdateManager> updateManagerProvider;

  public ProfileViewModel_Factory(Provider<SessionRepository> repositoryProvider,
      Provider<AppUpdateManager> updateManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.updateManagerProvider = updateManagerProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Providers are read here rather than in the constructor, so each request resolves its
    // dependencies at the moment it is made.
    return newInstance(repositoryProvider.get(), updateManagerProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<SessionRepository> repositoryProvider,
      Provider<AppUpdateManager> updateManagerProvider) {
    return new ProfileViewModel_Factory(repositoryProvider, updateManagerProvider);
  }

  public static ProfileViewModel newInstance(SessionRepository repository,
      AppUpdateManager updateManager) {
    return new ProfileViewModel(repository, updateManager);
  }
}
