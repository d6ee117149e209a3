/*
 * Builds ReferralViewModel instances for dependency injection from a single ApiService provider.
 * create wraps the provider once, and each get call resolves it and hands the result to
 * newInstance.
 */
package com.telvania.chat.ui.profile;

import com.telvania.chat.data.api.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReferralViewModel_Factory implements Factory<ReferralViewModel> {
  private final Provider<ApiService> apiProvider;

  public ReferralViewModel_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ReferralViewModel get() {
    // Resolving here, not in the constructor, puts off obtaining the service until a view model is
    // requested.
    return newInstance(apiProvider.get());
  }

  public static ReferralViewModel_Factory create(Provider<ApiService> apiProvider) {
    return new ReferralViewModel_Factory(apiProvider);
  }

  public static ReferralViewModel newInstance(ApiService api) {
    return new ReferralViewModel(api);
  }
}
