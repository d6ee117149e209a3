/*
 * Builds AppearanceViewModel instances for dependency injection around one AppearanceStore
 * provider. create wraps the provider and get resolves it on every call. newInstance is the direct
 * constructor path for callers that already hold a store.
 */
package com.telvania.chat.ui.settings;

import com.telvania.chat.data.local.AppearanceStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppearanceViewModel_Factory implements Factory<AppearanceViewModel> {
  private final Provider<AppearanceStore> storeProvider;

  public AppearanceViewModel_Factory(Provider<AppearanceStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public AppearanceViewModel get() {
    return newInstance(storeProvider.get());
  }

  public static AppearanceViewModel_Factory create(Provider<AppearanceStore> storeProvider) {
    return new AppearanceViewModel_Factory(storeProvider);
  }

  public static AppearanceViewModel newInstance(AppearanceStore store) {
    return new AppearanceViewModel(store);
  }
}
