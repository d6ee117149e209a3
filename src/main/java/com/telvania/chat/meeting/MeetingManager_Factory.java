/*
 * Constructs MeetingManager from six dependencies: a Context, the MeetingApiService, a
 * RealtimeClient, a TokenStore, Gson and a LocalRecordingController. The constructor stores one
 * provider per dependency without calling any of them. get then calls each provider once, in that
 * order, and passes the results to the MeetingManager constructor. Nothing is cached, so every get
 * builds a new manager with freshly requested dependencies.
 */
package com.telvania.chat.meeting;

import android.content.Context;

import com.google.gson.Gson;
import com.telvania.chat.data.api.MeetingApiService;
import com.telvania.chat.data.api.RealtimeClient;
import com.telvania.chat.data.local.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MeetingManager_Factory implements Factory<MeetingManager> {
  private final Provider<Context> contextProvider;

  private final Provider<MeetingApiService> apiProvider;

  private final Provider<RealtimeClient> realtimeProvider;

  private final Provider<TokenStore> storeProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<LocalRecordingController> localRecordingProvider;

  public MeetingManager_Factory(Provider<Context> contextProvider,
      Provider<MeetingApiService> apiProvider, Provider<RealtimeClient> realtimeProvider,
      Provider<TokenStore> storeProvider, Provider<Gson> gsonProvider,
      Provider<LocalRecordingController> localRecordingProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.realtimeProvider = realtimeProvider;
    this.storeProvider = storeProvider;
    this.gsonProvider = gsonProvider;
    this.localRecordingProvider = localRecordingProvider;
  }

  @Override
  public MeetingManager get() {
    // Arguments follow the constructor's parameter order; adding or reordering a MeetingManager
    // dependency needs matching changes to the fields, the constructor, create and this call.
    return newInstance(contextProvider.get(), apiProvider.get(), realtimeProvider.get(), storeProvider.get(), gsonProvider.get(), localRecordingProvider.get());
  }

  public static MeetingManager_Factory create(Provider<Context> contextProvider,
      Provider<MeetingApiService> apiProvider, Provider<RealtimeClient> realtimeProvider,
      Provider<TokenStore> storeProvider, Provider<Gson> gsonProvider,
      Provider<LocalRecordingController> localRecordingProvider) {
    return new MeetingManager_Factory(contextProvider, apiProvider, realtimeProvider, storeProvider, gsonProvider, localRecordingProvider);
  }

  /**
   * Static, so a caller that already holds all six values can build a manager without providers.
   */
  public static MeetingManager newInstance(Context context, MeetingApiService api,
      RealtimeClient realtime, TokenStore store, Gson gson,
      LocalRecordingController localRecording) {
    return new MeetingManager(context, api, realtime, store, gson, localRecording);
  }
}
