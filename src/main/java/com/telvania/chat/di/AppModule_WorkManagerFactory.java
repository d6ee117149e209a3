/*
 * Provides the WorkManager instance by passing a Context from its provider to AppModule's
 * workManager method, rejecting null.
 */
package com.telvania.chat.di;

import android.content.Context;

import androidx.work.WorkManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_WorkManagerFactory implements Factory<WorkManager> {
  private final Provider<Context> contextProvider;

  public AppModule_WorkManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WorkManager get() {
    // A Context is requested on each get, and each call returns whatever AppModule's workManager
    // yields for it.
    return workManager(contextProvider.get());
  }

  public static AppModule_WorkManagerFactory create(Provider<Context> contextProvider) {
    return new AppModule_WorkManagerFactory(contextProvider);
  }

  public static WorkManager workManager(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.workManager(context));
  }
}
