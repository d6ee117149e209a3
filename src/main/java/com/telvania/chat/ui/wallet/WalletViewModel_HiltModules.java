/*
 * Declares two Dagger modules that put WalletViewModel into class-keyed maps. BindsModule maps the
 * key to the instance as a ViewModel, and KeyModule maps the same key to true.
 */
package com.telvania.chat.ui.wallet;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WalletViewModel_HiltModules {
  private WalletViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Both modules use the same key, so the two map entries for WalletViewModel line up.
     */
    @Binds
    @IntoMap
    @LazyClassKey(WalletViewModel.class)
    public abstract ViewModel binds(WalletViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WalletViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
