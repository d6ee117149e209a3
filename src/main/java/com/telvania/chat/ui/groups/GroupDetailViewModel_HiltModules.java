/*
 * Registers GroupDetailViewModel in both ViewModel multibinding maps under a lazy class key:
 * BindsModule contributes the instance and KeyModule a true marker.
 */
package com.telvania.chat.ui.groups;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GroupDetailViewModel_HiltModules {
  private GroupDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Being abstract, this binding needs no body; the injected GroupDetailViewModel is used as the
     * map value.
     */
    @Binds
    @IntoMap
    @LazyClassKey(
        GroupDetailViewModel.class
    )
    public abstract ViewModel binds(GroupDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        GroupDetailViewModel.class
    )
    public static boolean provide() {
      return true;
    }
  }
}
