/*
 * Enters RedPacketViewModel into both ViewModel multibinding maps under a lazy class key, one
 * holding the instance via BindsModule and one holding true via KeyModule.
 */
package com.telvania.chat.ui.chat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RedPacketViewModel_HiltModules {
  private RedPacketViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        RedPacketViewModel.class
    )
    public abstract ViewModel binds(RedPacketViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The provided value is a constant true; the map entry's key carries the meaning.
     */
    @Provides
    @IntoMap
    @LazyClassKey(
        RedPacketViewModel.class
    )
    public static boolean provide() {
      return true;
    }
  }
}
