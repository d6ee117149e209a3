/*
 * Registers MeetingRoomViewModel in two Dagger map multibindings keyed lazily by its class.
 * BindsModule maps the key to the view model typed as ViewModel, and KeyModule maps the same key
 * to a constant true.
 */
package com.telvania.chat.ui.meeting;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MeetingRoomViewModel_HiltModules {
  private MeetingRoomViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * With no body, this entry delegates to the binding that already produces
     * MeetingRoomViewModel.
     */
    @Binds
    @IntoMap
    @LazyClassKey(MeetingRoomViewModel.class)
    public abstract ViewModel binds(MeetingRoomViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MeetingRoomViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
