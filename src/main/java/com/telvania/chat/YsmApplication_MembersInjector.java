/*
 * Fills three fields of an already constructed YsmApplication with a worker factory, a
 * notification helper and an HTTP client. The instance method pulls one value from each Dagger
 * provider and hands it to a static setter, while the static setters can also be called directly
 * with values already in hand. Fields are written in a fixed order: worker factory, then
 * notifications, then the client.
 */
package com.telvania.chat;

import androidx.hilt.work.HiltWorkerFactory;

import com.telvania.chat.util.NotificationHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class YsmApplication_MembersInjector implements MembersInjector<YsmApplication> {
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<NotificationHelper> notificationsProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public YsmApplication_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<NotificationHelper> notificationsProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.notificationsProvider = notificationsProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  public static MembersInjector<YsmApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<NotificationHelper> notificationsProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new YsmApplication_MembersInjector(workerFactoryProvider, notificationsProvider, okHttpClientProvider);
  }

  @Override
  public void injectMembers(YsmApplication instance) {
    // Each provider is asked once per injectMembers call, so injecting the same object twice
    // overwrites all three fields with whatever the providers return the second time, which may or
    // may not be the same objects depending on how each is bound.
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectNotifications(instance, notificationsProvider.get());
    injectOkHttpClient(instance, okHttpClientProvider.get());
  }

  /**
   * Assigns the field directly with no null check, so the field must be visible from this package.
   */
  public static void injectWorkerFactory(YsmApplication instance, HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectNotifications(YsmApplication instance,
      NotificationHelper notifications) {
    instance.notifications = notifications;
  }

  public static void injectOkHttpClient(YsmApplication instance, OkHttpClient okHttpClient) {
    instance.okHttpClient = okHttpClient;
  }
}
