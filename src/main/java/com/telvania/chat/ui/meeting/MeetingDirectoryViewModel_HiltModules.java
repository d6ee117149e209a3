/*
 * Registers MeetingDirectoryViewModel in two Dagger map multibindings keyed lazily by its class.
 * BindsModule maps the key to the view model as a ViewModel, and KeyModule maps the same key to
 * true. Private constructors keep either holder from being instantiated.
 */
package com.telvania.chat.ui.meeting;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MeetingDirectoryViewModel_HiltModules {
  private MeetingDirectoryViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Bodyless binding: the map entry reuses the existing MeetingDirectoryViewModel binding
     * instead of constructing anything here.
     */
    @Binds
    @IntoMap
    @LazyClassKey(MeetingDirectoryViewModel.class)
    public abstract ViewModel binds(MeetingDirectoryViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MeetingDirectoryViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
