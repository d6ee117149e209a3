/*
 * Provides the AppDatabase for Dagger: get takes a Context from the provider and hands it to
 * AppModule's database method, which create and database also expose to other generated code.
 */
package com.telvania.chat.di;

import android.content.Context;

import com.telvania.chat.data.local.AppDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_DatabaseFactory implements Factory<AppDatabase> {
  private final Provider<Context> contextProvider;

  public AppModule_DatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppDatabase get() {
    return database(contextProvider.get());
  }

  public static AppModule_DatabaseFactory create(Provider<Context> contextProvider) {
    return new AppModule_DatabaseFactory(contextProvider);
  }

  public static AppDatabase database(Context context) {
    // A null result from the module method throws here instead of being injected.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.database(context));
  }
}
