/*
 * Registers AuthViewModel with the ViewModel map bindings: BindsModule puts the injected instance
 * into a ViewModel map, and KeyModule puts a true flag under the same class key.
 */
package com.telvania.chat.ui.auth;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AuthViewModel_HiltModules {
  private AuthViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        AuthViewModel.class
    )
    public abstract ViewModel binds(AuthViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        AuthViewModel.class
    )
    public static boolean provide() {
      // Only the key's presence matters; the value is always true.
      return true;
    }
  }
}
