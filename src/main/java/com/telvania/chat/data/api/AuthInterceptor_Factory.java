/*
 * Builds AuthInterceptor objects around a TokenStore. create keeps the provider unresolved, and
 * get resolves it on each call and hands the store to newInstance, the only caller of the
 * constructor.
 */
package com.telvania.chat.data.api;

import com.telvania.chat.data.local.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthInterceptor_Factory implements Factory<AuthInterceptor> {
  private final Provider<TokenStore> storeProvider;

  public AuthInterceptor_Factory(Provider<TokenStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public AuthInterceptor get() {
    return newInstance(storeProvider.get());
  }

  public static AuthInterceptor_Factory create(Provider<TokenStore> storeProvider) {
    return new AuthInterceptor_Factory(storeProvider);
  }

  public static AuthInterceptor newInstance(TokenStore store) {
    return new AuthInterceptor(store);
  }
}
