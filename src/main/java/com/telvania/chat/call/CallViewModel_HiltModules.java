/*
 * Registers CallViewModel under its class key in two Dagger maps: BindsModule binds it as a
 * ViewModel entry, and KeyModule puts a true Boolean under the same key.
 */
package com.telvania.chat.call;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CallViewModel_HiltModules {
  private CallViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CallViewModel.class)
    public abstract ViewModel binds(CallViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CallViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
