/*
 * Builds CallManager objects from five dependencies: an Android Context, the API service, the
 * realtime client, the token store and the client config manager. create only stores the providers
 * without resolving any of them. get resolves all five at call time and passes them to
 * newInstance, the one place that calls the CallManager constructor.
 */
package com.telvania.chat.call;

import android.content.Context;

import com.telvania.chat.data.api.ApiService;
import com.telvania.chat.data.api.ClientConfigManager;
import com.telvania.chat.data.api.RealtimeClient;
import com.telvania.chat.data.local.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CallManager_Factory implements Factory<CallManager> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiService> apiProvider;

  private final Provider<RealtimeClient> realtimeProvider;

  private final Provider<TokenStore> storeProvider;

  private final Provider<ClientConfigManager> clientConfigProvider;

  public CallManager_Factory(Provider<Context> contextProvider, Provider<ApiService> apiProvider,
      Provider<RealtimeClient> realtimeProvider, Provider<TokenStore> storeProvider,
      Provider<ClientConfigManager> clientConfigProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.realtimeProvider = realtimeProvider;
    this.storeProvider = storeProvider;
    this.clientConfigProvider = clientConfigProvider;
  }

  @Override
  public CallManager get() {
    // Every call resolves the five providers again and builds a new CallManager; keeping one
    // shared instance is up to whatever wraps this factory. The argument order here must match
    // newInstance's parameter order.
    return newInstance(contextProvider.get(), apiProvider.get(), realtimeProvider.get(), storeProvider.get(), clientConfigProvider.get());
  }

  public static CallManager_Factory create(Provider<Context> contextProvider,
      Provider<ApiService> apiProvider, Provider<RealtimeClient> realtimeProvider,
      Provider<TokenStore> storeProvider, Provider<ClientConfigManager> clientConfigProvider) {
    return new CallManager_Factory(contextProvider, apiProvider, realtimeProvider, storeProvider, clientConfigProvider);
  }

  public static CallManager newInstance(Context context, ApiService api, RealtimeClient realtime,
      TokenStore store, ClientConfigManager clientConfig) {
    return new CallManager(context, api, realtime, store, clientConfig);
  }
}
