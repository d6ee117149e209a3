/*
 * Registers ReferralViewModel in two maps keyed by its class. One is an abstract binding that
 * exposes the view model as a ViewModel, and the other is a marker map whose true entry records
 * that the class can be injected.
 */
package com.telvania.chat.ui.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ReferralViewModel_HiltModules {
  private ReferralViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ReferralViewModel.class)
    public abstract ViewModel binds(ReferralViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ReferralViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
