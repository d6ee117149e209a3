/*
 * Builds the ApiService by passing an OkHttpClient and a Gson, each fetched from its provider, to
 * AppModule's api method, and fails if that method returns null.
 */
package com.telvania.chat.di;

import com.google.gson.Gson;
import com.telvania.chat.data.api.ApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_ApiFactory implements Factory<ApiService> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Gson> gsonProvider;

  public AppModule_ApiFactory(Provider<OkHttpClient> clientProvider, Provider<Gson> gsonProvider) {
    this.clientProvider = clientProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public ApiService get() {
    // Both providers are read on every get, so each ApiService is built from whatever client and
    // Gson those providers yield at that moment.
    return api(clientProvider.get(), gsonProvider.get());
  }

  public static AppModule_ApiFactory create(Provider<OkHttpClient> clientProvider,
      Provider<Gson> gsonProvider) {
    return new AppModule_ApiFactory(clientProvider, gsonProvider);
  }

  public static ApiService api(OkHttpClient client, Gson gson) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.api(client, gson));
  }
}
