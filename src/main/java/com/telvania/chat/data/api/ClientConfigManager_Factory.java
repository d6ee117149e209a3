/*
 * Builds ClientConfigManager objects around the ApiService. get pulls the service from its
 * provider on every call and passes it to newInstance, so each call yields a new manager.
 */
package com.telvania.chat.data.api;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ClientConfigManager_Factory implements Factory<ClientConfigManager> {
  private final Provider<ApiService> apiProvider;

  public ClientConfigManager_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ClientConfigManager get() {
    return newInstance(apiProvider.get());
  }

  public static ClientConfigManager_Factory create(Provider<ApiService> apiProvider) {
    return new ClientConfigManager_Factory(apiProvider);
  }

  public static ClientConfigManager newInstance(ApiService api) {
    return new ClientConfigManager(api);
  }
}
