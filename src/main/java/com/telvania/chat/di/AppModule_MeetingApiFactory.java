/*
 * Builds the MeetingApiService from an OkHttpClient and a Gson pulled from providers, passes both
 * to AppModule's meetingApi method and rejects a null result.
 */
package com.telvania.chat.di;

import com.google.gson.Gson;
import com.telvania.chat.data.api.MeetingApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_MeetingApiFactory implements Factory<MeetingApiService> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Gson> gsonProvider;

  public AppModule_MeetingApiFactory(Provider<OkHttpClient> clientProvider,
      Provider<Gson> gsonProvider) {
    this.clientProvider = clientProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public MeetingApiService get() {
    // Takes the same client and Gson inputs as the ApiService factory, so both services get the
    // same client and Gson when those providers are scoped to return one instance.
    return meetingApi(clientProvider.get(), gsonProvider.get());
  }

  public static AppModule_MeetingApiFactory create(Provider<OkHttpClient> clientProvider,
      Provider<Gson> gsonProvider) {
    return new AppModule_MeetingApiFactory(clientProvider, gsonProvider);
  }

  public static MeetingApiService meetingApi(OkHttpClient client, Gson gson) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.meetingApi(client, gson));
  }
}
