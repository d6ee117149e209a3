/*
 * Registers ChatViewModel with the ViewModel map bindings: BindsModule maps the class key to the
 * injected instance, and KeyModule maps the same key to true.
 */
package com.telvania.chat.ui.chat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatViewModel_HiltModules {
  private ChatViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Abstract binding, so Dagger supplies the injected ChatViewModel itself as the map value with
     * no method body.
     */
    @Binds
    @IntoMap
    @LazyClassKey(
        ChatViewModel.class
    )
    public abstract ViewModel binds(ChatViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        ChatViewModel.class
    )
    public static boolean provide() {
      return true;
    }
  }
}
