/*
 * Registers PrivacySecurityViewModel with the injector. BindsModule maps its class key to the
 * binding that exposes it as a ViewModel, and KeyModule maps the same key to true so that the key
 * set of that map lists the class.
 */
package com.telvania.chat.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PrivacySecurityViewModel_HiltModules {
  private PrivacySecurityViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PrivacySecurityViewModel.class)
    public abstract ViewModel binds(PrivacySecurityViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PrivacySecurityViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
