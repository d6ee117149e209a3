/*
 * Builds RealtimeClient objects from five dependencies: an OkHttp client, the token store, a Gson
 * instance, the endpoint selector and an Android Context. create keeps the providers unresolved,
 * so nothing is built until get runs. get then resolves all five and passes them, in that order,
 * to newInstance, the only caller of the RealtimeClient constructor.
 */
package com.telvania.chat.data.api;

import android.content.Context;

import com.google.gson.Gson;
import com.telvania.chat.data.local.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class RealtimeClient_Factory implements Factory<RealtimeClient> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<TokenStore> storeProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<ApiEndpointSelector> endpointsProvider;

  private final Provider<Context> contextProvider;

  public RealtimeClient_Factory(Provider<OkHttpClient> clientProvider,
      Provider<TokenStore> storeProvider, Provider<Gson> gsonProvider,
      Provider<ApiEndpointSelector> endpointsProvider, Provider<Context> contextProvider) {
    this.clientProvider = clientProvider;
    this.storeProvider = storeProvider;
    this.gsonProvider = gsonProvider;
    this.endpointsProvider = endpointsProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public RealtimeClient get() {
    // Each call builds a fresh RealtimeClient with freshly resolved dependencies; sharing one
    // client is up to whatever wraps this factory.
    return newInstance(clientProvider.get(), storeProvider.get(), gsonProvider.get(), endpointsProvider.get(), contextProvider.get());
  }

  public static RealtimeClient_Factory create(Provider<OkHttpClient> clientProvider,
      Provider<TokenStore> storeProvider, Provider<Gson> gsonProvider,
      Provider<ApiEndpointSelector> endpointsProvider, Provider<Context> contextProvider) {
    return new RealtimeClient_Factory(clientProvider, storeProvider, gsonProvider, endpointsProvider, contextProvider);
  }

  public static RealtimeClient newInstance(OkHttpClient client, TokenStore store, Gson gson,
      ApiEndpointSelector endpoints, Context context) {
    return new RealtimeClient(client, store, gson, endpoints, context);
  }
}
