/*
 * Builds AppUpdateManager instances for Dagger from a Context, an OkHttpClient and an
 * ApiEndpointSelector. get() resolves each provider and hands the values to newInstance, which
 * calls the constructor in that order.
 */
package com.telvania.chat.update;

import android.content.Context;

import com.telvania.chat.data.api.ApiEndpointSelector;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppUpdateManager_Factory implements Factory<AppUpdateManager> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<ApiEndpointSelector> endpointsProvider;

  public AppUpdateManager_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider,
      Provider<ApiEndpointSelector> endpointsProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
    this.endpointsProvider = endpointsProvider;
  }

  @Override
  public AppUpdateManager get() {
    // Providers are resolved left to right on every call. Each get() therefore yields a new
    // AppUpdateManager built from whatever the providers return at that moment.
    return newInstance(contextProvider.get(), clientProvider.get(), endpointsProvider.get());
  }

  /**
   * Stores the providers without calling them, so no dependency is created until get() runs.
   */
  public static AppUpdateManager_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider,
      Provider<ApiEndpointSelector> endpointsProvider) {
    return new AppUpdateManager_Factory(contextProvider, clientProvider, endpointsProvider);
  }

  /**
   * Builds the manager from values already in hand, bypassing the providers. Argument order must
   * match the AppUpdateManager constructor.
   */
  public static AppUpdateManager newInstance(Context context, OkHttpClient client,
      ApiEndpointSelector endpoints) {
    return new AppUpdateManager(context, client, endpoints);
  }
}
