/*
 * Builds TokenAuthenticator objects from the token store, the session repository and the endpoint
 * selector. The store and selector are resolved as soon as get runs. The repository is handed over
 * as a Lazy instead, so it is not obtained until the authenticator first asks for it.
 */
package com.telvania.chat.data.api;

import com.telvania.chat.data.local.TokenStore;
import com.telvania.chat.data.repository.SessionRepository;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class TokenAuthenticator_Factory implements Factory<TokenAuthenticator> {
  private final Provider<TokenStore> storeProvider;

  private final Provider<SessionRepository> sessionsProvider;

  private final Provider<ApiEndpointSelector> endpointsProvider;

  public TokenAuthenticator_Factory(Provider<TokenStore> storeProvider,
      Provider<SessionRepository> sessionsProvider,
      Provider<ApiEndpointSelector> endpointsProvider) {
    this.storeProvider = storeProvider;
    this.sessionsProvider = sessionsProvider;
    this.endpointsProvider = endpointsProvider;
  }

  @Override
  public TokenAuthenticator get() {
    // DoubleCheck.lazy wraps the provider so the repository is fetched on the first call to the
    // Lazy's get and then cached. Later calls on that same Lazy return the cached value, with
    // locking that keeps concurrent first calls from fetching twice.
    return newInstance(storeProvider.get(), DoubleCheck.lazy(sessionsProvider), endpointsProvider.get());
  }

  public static TokenAuthenticator_Factory create(Provider<TokenStore> storeProvider,
      Provider<SessionRepository> sessionsProvider,
      Provider<ApiEndpointSelector> endpointsProvider) {
    return new TokenAuthenticator_Factory(storeProvider, sessionsProvider, endpointsProvider);
  }

  public static TokenAuthenticator newInstance(TokenStore store,
      Lazy<SessionRepository> sessions, ApiEndpointSelector endpoints) {
    return new TokenAuthenticator(store, sessions, endpoints);
  }
}
