/*
 * Puts five manager dependencies into a MainActivity by writing its fields directly. The
 * constructor, or create, stores one Provider per dependency. injectMembers then asks each
 * provider for a value at injection time and passes it to the matching static setter. Each setter
 * is public and static, so it can also be called on its own with a value already in hand.
 */
package com.telvania.chat;

import com.telvania.chat.call.CallManager;
import com.telvania.chat.data.api.ClientConfigManager;
import com.telvania.chat.meeting.MeetingManager;
import com.telvania.chat.security.AppLockManager;
import com.telvania.chat.update.AppUpdateManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<CallManager> callManagerProvider;

  private final Provider<MeetingManager> meetingManagerProvider;

  private final Provider<AppLockManager> appLockManagerProvider;

  private final Provider<AppUpdateManager> appUpdateManagerProvider;

  private final Provider<ClientConfigManager> clientConfigManagerProvider;

  /**
   * Providers are only stored here, and no dependency is requested until injectMembers runs, so
   * building this object never triggers creation of a manager.
   */
  public MainActivity_MembersInjector(Provider<CallManager> callManagerProvider,
      Provider<MeetingManager> meetingManagerProvider,
      Provider<AppLockManager> appLockManagerProvider,
      Provider<AppUpdateManager> appUpdateManagerProvider,
      Provider<ClientConfigManager> clientConfigManagerProvider) {
    this.callManagerProvider = callManagerProvider;
    this.meetingManagerProvider = meetingManagerProvider;
    this.appLockManagerProvider = appLockManagerProvider;
    this.appUpdateManagerProvider = appUpdateManagerProvider;
    this.clientConfigManagerProvider = clientConfigManagerProvider;
  }

  /**
   * Static factory that only calls the constructor, passing the same five providers in the same
   * order.
   */
  public static MembersInjector<MainActivity> create(Provider<CallManager> callManagerProvider,
      Provider<MeetingManager> meetingManagerProvider,
      Provider<AppLockManager> appLockManagerProvider,
      Provider<AppUpdateManager> appUpdateManagerProvider,
      Provider<ClientConfigManager> clientConfigManagerProvider) {
    return new MainActivity_MembersInjector(callManagerProvider, meetingManagerProvider, appLockManagerProvider, appUpdateManagerProvider, clientConfigManagerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Each get() runs in this fixed order, from the call manager first to the client config
    // manager last. Values are not null-checked, so a provider that returns null leaves that field
    // null.
    injectCallManager(instance, callManagerProvider.get());
    injectMeetingManager(instance, meetingManagerProvider.get());
    injectAppLockManager(instance, appLockManagerProvider.get());
    injectAppUpdateManager(instance, appUpdateManagerProvider.get());
    injectClientConfigManager(instance, clientConfigManagerProvider.get());
  }

  /**
   * These setters write MainActivity's fields directly, so each field must stay visible from this
   * package. Making any of them private stops this class from compiling.
   */
  public static void injectCallManager(MainActivity instance, CallManager callManager) {
    instance.callManager = callManager;
  }

  public static void injectMeetingManager(MainActivity instance, MeetingManager meetingManager) {
    instance.meetingManager = meetingManager;
  }

  public static void injectAppLockManager(MainActivity instance, AppLockManager appLockManager) {
    instance.appLockManager = appLockManager;
  }

  public static void injectAppUpdateManager(MainActivity instance,
      AppUpdateManager appUpdateManager) {
    instance.appUpdateManager = appUpdateManager;
  }

  public static void injectClientConfigManager(MainActivity instance,
      ClientConfigManager clientConfigManager) {
    instance.clientConfigManager = clientConfigManager;
  }
}
