/*
 * Builds StorageViewModel instances for dependency injection around one StorageManager provider.
 * create wraps the provider, and each get call resolves it and constructs a new view model through
 * newInstance.
 */
package com.telvania.chat.ui.settings;

import com.telvania.chat.data.repository.StorageManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StorageViewModel_Factory implements Factory<StorageViewModel> {
  /**
   * Held unresolved so that the manager is fetched for each view model request.
   */
  private final Provider<StorageManager> managerProvider;

  public StorageViewModel_Factory(Provider<StorageManager> managerProvider) {
    this.managerProvider = managerProvider;
  }

  @Override
  public StorageViewModel get() {
    return newInstance(managerProvider.get());
  }

  public static StorageViewModel_Factory create(Provider<StorageManager> managerProvider) {
    return new StorageViewModel_Factory(managerProvider);
  }

  public static StorageViewModel newInstance(StorageManager manager) {
    return new StorageViewModel(manager);
  }
}
