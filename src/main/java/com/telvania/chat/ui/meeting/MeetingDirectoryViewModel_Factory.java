/*
 * Builds MeetingDirectoryViewModel for Dagger from providers of a meeting API service, an account
 * API service and a token store. get resolves each provider on every call and passes the results
 * to newInstance in constructor order. create wraps providers for the graph, while newInstance
 * builds directly from instances already in hand.
 */
package com.telvania.chat.ui.meeting;

import com.telvania.chat.data.api.ApiService;
import com.telvania.chat.data.api.MeetingApiService;
import com.telvania.chat.data.local.TokenStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MeetingDirectoryViewModel_Factory implements Factory<MeetingDirectoryViewModel> {
  private final Provider<MeetingApiService> apiProvider;

  private final Provider<ApiService> accountApiProvider;

  private final Provider<TokenStore> storeProvider;

  public MeetingDirectoryViewModel_Factory(Provider<MeetingApiService> apiProvider,
      Provider<ApiService> accountApiProvider, Provider<TokenStore> storeProvider) {
    this.apiProvider = apiProvider;
    this.accountApiProvider = accountApiProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public MeetingDirectoryViewModel get() {
    // No caching happens here, so whether callers share dependency instances depends only on the
    // providers' own scopes.
    return newInstance(apiProvider.get(), accountApiProvider.get(), storeProvider.get());
  }

  public static MeetingDirectoryViewModel_Factory create(
      Provider<MeetingApiService> apiProvider, Provider<ApiService> accountApiProvider,
      Provider<TokenStore> storeProvider) {
    return new MeetingDirectoryViewModel_Factory(apiProvider, accountApiProvider, storeProvider);
  }

  /**
   * All three parameter types differ, so swapping two arguments fails to compile rather than
   * miswiring silently.
   */
  public static MeetingDirectoryViewModel newInstance(MeetingApiService api, ApiService accountApi,
      TokenStore store) {
    return new MeetingDirectoryViewModel(api, accountApi, store);
  }
}
