/*
 * Adds JoinGroupViewModel to the ViewModel multibinding maps: BindsModule maps its lazy class key
 * to the injected instance, KeyModule maps the same key to true.
 */
package com.telvania.chat.ui.groups;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class JoinGroupViewModel_HiltModules {
  private JoinGroupViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        JoinGroupViewModel.class
    )
    public abstract ViewModel binds(JoinGroupViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        JoinGroupViewModel.class
    )
    public static boolean provide() {
      // A constant; only the entry's presence under the key carries information.
      return true;
    }
  }
}
