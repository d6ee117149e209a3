/*
 * Builds MeetingRoomViewModel for Dagger from seven providers: the saved-state handle, meeting API
 * service, token store, meeting manager, preflight controller, local recording controller and
 * network probe. get resolves every provider on each call and hands the results to newInstance in
 * that order, which matches the view model's constructor. create is the static entry that wraps
 * providers for the graph. newInstance skips providers entirely for callers holding ready
 * instances.
 */
package com.telvania.chat.ui.meeting;

import androidx.lifecycle.SavedStateHandle;

import com.telvania.chat.data.api.MeetingApiService;
import com.telvania.chat.data.local.TokenStore;
import com.telvania.chat.meeting.LocalRecordingController;
import com.telvania.chat.meeting.MeetingManager;
import com.telvania.chat.meeting.MeetingNetworkProbe;
import com.telvania.chat.meeting.MeetingPreflightController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MeetingRoomViewModel_Factory implements Factory<MeetingRoomViewModel> {
  /**
   * The SavedStateHandle arrives through a provider like every other dependency, so each built
   * view model receives whatever handle that provider yields at the moment of the call.
   */
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<MeetingApiService> apiProvider;

  private final Provider<TokenStore> storeProvider;

  private final Provider<MeetingManager> managerProvider;

  private final Provider<MeetingPreflightController> preflightProvider;

  private final Provider<LocalRecordingController> localRecordingProvider;

  private final Provider<MeetingNetworkProbe> probeProvider;

  public MeetingRoomViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<MeetingApiService> apiProvider, Provider<TokenStore> storeProvider,
      Provider<MeetingManager> managerProvider,
      Provider<MeetingPreflightController> preflightProvider,
      Provider<LocalRecordingController> localRecordingProvider,
      Provider<MeetingNetworkProbe> probeProvider) {
    this.savedStateProvider = savedStateProvider;
    this.apiProvider = apiProvider;
    this.storeProvider = storeProvider;
    this.managerProvider = managerProvider;
    this.preflightProvider = preflightProvider;
    this.localRecordingProvider = localRecordingProvider;
    this.probeProvider = probeProvider;
  }

  /**
   * Nothing is cached, so each call builds a fresh view model; reuse of the seven dependencies
   * depends only on how their providers are scoped.
   */
  @Override
  public MeetingRoomViewModel get() {
    // All seven argument types differ, so a reordered argument fails to compile. Adding a
    // dependency means changing the fields, the constructor, create, newInstance and this call
    // together.
    return newInstance(savedStateProvider.get(), apiProvider.get(), storeProvider.get(), managerProvider.get(), preflightProvider.get(), localRecordingProvider.get(), probeProvider.get());
  }

  public static MeetingRoomViewModel_Factory create(
      Provider<SavedStateHandle> savedStateProvider, Provider<MeetingApiService> apiProvider,
      Provider<TokenStore> storeProvider, Provider<MeetingManager> managerProvider,
      Provider<MeetingPreflightController> preflightProvider,
      Provider<LocalRecordingController> localRecordingProvider,
      Provider<MeetingNetworkProbe> probeProvider) {
    return new MeetingRoomViewModel_Factory(savedStateProvider, apiProvider, storeProvider, managerProvider, preflightProvider, localRecordingProvider, probeProvider);
  }

  /**
   * Performs no checks and no provider lookups; it forwards straight to the view model constructor
   * in the same parameter order.
   */
  public static MeetingRoomViewModel newInstance(SavedStateHandle savedState, MeetingApiService api,
      TokenStore store, MeetingManager manager, MeetingPreflightController preflight,
      LocalRecordingController localRecording, MeetingNetworkProbe probe) {
    return new MeetingRoomViewModel(savedState, api, store, manager, preflight, localRecording, probe);
  }
}
