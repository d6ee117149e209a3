/*
 * Registers MomentComposerViewModel in two Dagger map multibindings keyed lazily by its class.
 * BindsModule maps the key to the view model as a ViewModel, and KeyModule maps the same key to
 * true. Both holders have private constructors.
 */
package com.telvania.chat.ui.moments;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MomentComposerViewModel_HiltModules {
  private MomentComposerViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Bodyless binding that reuses the existing MomentComposerViewModel binding for the ViewModel
     * map entry.
     */
    @Binds
    @IntoMap
    @LazyClassKey(MomentComposerViewModel.class)
    public abstract ViewModel binds(MomentComposerViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MomentComposerViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
