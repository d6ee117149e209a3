/*
 * Registers AppearanceViewModel under its class key in two injector maps. BindsModule exposes the
 * view model as a ViewModel without a factory method body, and KeyModule contributes a true marker
 * for the same key.
 */
package com.telvania.chat.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AppearanceViewModel_HiltModules {
  private AppearanceViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AppearanceViewModel.class)
    public abstract ViewModel binds(AppearanceViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AppearanceViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
