/*
 * Registers StorageViewModel in two class-keyed injector maps. An abstract binding exposes it as a
 * ViewModel, and a provider adds true as a marker that the class can be injected.
 */
package com.telvania.chat.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StorageViewModel_HiltModules {
  private StorageViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(StorageViewModel.class)
    public abstract ViewModel binds(StorageViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(StorageViewModel.class)
    public static boolean provide() {
      // The value is constant; the entry exists to carry the class key.
      return true;
    }
  }
}
