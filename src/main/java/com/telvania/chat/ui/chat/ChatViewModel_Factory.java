/*
 * Constructs ChatViewModel from six dependencies: a SavedStateHandle, the chat and session
 * repositories, a VoiceMessageController, a VoicePlayer and a CallManager. One provider per
 * dependency is held, and get() resolves all six on each call before handing them to newInstance,
 * which is the only place here that invokes the constructor. Whether a dependency is shared
 * between view models rests on how its provider scopes it.
 */
package com.telvania.chat.ui.chat;

import androidx.lifecycle.SavedStateHandle;

import com.telvania.chat.call.CallManager;
import com.telvania.chat.data.repository.ChatRepository;
import com.telvania.chat.data.repository.SessionRepository;
import com.telvania.chat.media.VoiceMessageController;
import com.telvania.chat.media.VoicePlayer;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<ChatRepository> repositoryProvider;

  private final Provider<SessionRepository> sessionProvider;

  /**
   * Feeds the constructor parameter named recorder, the fourth argument.
   */
  private final Provider<VoiceMessageController> recorderProvider;

  private final Provider<VoicePlayer> voicePlayerProvider;

  private final Provider<CallManager> callsProvider;

  public ChatViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<ChatRepository> repositoryProvider, Provider<SessionRepository> sessionProvider,
      Provider<VoiceMessageController> recorderProvider,
      Provider<VoicePlayer> voicePlayerProvider, Provider<CallManager> callsProvider) {
    this.savedStateProvider = savedStateProvider;
    this.repositoryProvider = repositoryProvider;
    this.sessionProvider = sessionProvider;
    this.recorderProvider = recorderProvider;
    this.voicePlayerProvider = voicePlayerProvider;
    this.callsProvider = callsProvider;
  }

  @Override
  public ChatViewModel get() {
    // Arguments are resolved left to right and must stay in the constructor's exact order; adding
    // a dependency means changing the fields, both factory methods and this call together.
    return newInstance(savedStateProvider.get(), repositoryProvider.get(), sessionProvider.get(), recorderProvider.get(), voicePlayerProvider.get(), callsProvider.get());
  }

  /**
   * Only stores the providers; nothing is resolved until get().
   */
  public static ChatViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<ChatRepository> repositoryProvider, Provider<SessionRepository> sessionProvider,
      Provider<VoiceMessageController> recorderProvider,
      Provider<VoicePlayer> voicePlayerProvider, Provider<CallManager> callsProvider) {
    return new ChatViewModel_Factory(savedStateProvider, repositoryProvider, sessionProvider, recorderProvider, voicePlayerProvider, callsProvider);
  }

  /**
   * Usable with values already in hand, skipping the providers.
   */
  public static ChatViewModel newInstance(SavedStateHandle savedState, ChatRepository repository,
      SessionRepository session, VoiceMessageController recorder, VoicePlayer voicePlayer,
      CallManager calls) {
    return new ChatViewModel(savedState, repository, session, recorder, voicePlayer, calls);
  }
}
