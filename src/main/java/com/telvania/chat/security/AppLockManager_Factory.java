/*
 * Builds AppLockManager objects on request: the two stored providers are asked for a Context and
 * an AppLockStore on every get(), and both values go to the constructor through newInstance.
 */
package com.telvania.chat.security;

import android.content.Context;

import com.telvania.chat.data.local.AppLockStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppLockManager_Factory implements Factory<AppLockManager> {
  private final Provider<Context> contextProvider;

  private final Provider<AppLockStore> storeProvider;

  public AppLockManager_Factory(Provider<Context> contextProvider,
      Provider<AppLockStore> storeProvider) {
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public AppLockManager get() {
    // Context is fetched before the store, and a new manager is made on each call.
    return newInstance(contextProvider.get(), storeProvider.get());
  }

  public static AppLockManager_Factory create(Provider<Context> contextProvider,
      Provider<AppLockStore> storeProvider) {
    return new AppLockManager_Factory(contextProvider, storeProvider);
  }

  public static AppLockManager newInstance(Context context, AppLockStore store) {
    return new AppLockManager(context, store);
  }
}
