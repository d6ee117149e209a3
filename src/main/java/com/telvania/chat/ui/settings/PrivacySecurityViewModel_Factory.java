/*
 * Builds PrivacySecurityViewModel instances for dependency injection from three providers: the API
 * service, the session repository and the chat repository. create wraps the providers once. Each
 * get call resolves all three and passes them to newInstance, which calls the constructor
 * directly.
 */
package com.telvania.chat.ui.settings;

import com.telvania.chat.data.api.ApiService;
import com.telvania.chat.data.repository.ChatRepository;
import com.telvania.chat.data.repository.SessionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PrivacySecurityViewModel_Factory implements Factory<PrivacySecurityViewModel> {
  private final Provider<ApiService> apiProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<ChatRepository> repositoryProvider;

  public PrivacySecurityViewModel_Factory(Provider<ApiService> apiProvider,
      Provider<SessionRepository> sessionProvider, Provider<ChatRepository> repositoryProvider) {
    this.apiProvider = apiProvider;
    this.sessionProvider = sessionProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public PrivacySecurityViewModel get() {
    // The providers are resolved in the argument order api, session, repository, each on every
    // call, so a provider that throws stops construction before the view model exists.
    return newInstance(apiProvider.get(), sessionProvider.get(), repositoryProvider.get());
  }

  public static PrivacySecurityViewModel_Factory create(Provider<ApiService> apiProvider,
      Provider<SessionRepository> sessionProvider, Provider<ChatRepository> repositoryProvider) {
    return new PrivacySecurityViewModel_Factory(apiProvider, sessionProvider, repositoryProvider);
  }

  public static PrivacySecurityViewModel newInstance(ApiService api, SessionRepository session,
      ChatRepository repository) {
    return new PrivacySecurityViewModel(api, session, repository);
  }
}
