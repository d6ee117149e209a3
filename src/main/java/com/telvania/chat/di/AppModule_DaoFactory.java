/*
 * Obtains the ChatDao from the AppDatabase its provider yields, using AppModule's dao method and
 * failing fast on a null result.
 */
package com.telvania.chat.di;

import com.telvania.chat.data.local.AppDatabase;
import com.telvania.chat.data.local.ChatDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_DaoFactory implements Factory<ChatDao> {
  private final Provider<AppDatabase> databaseProvider;

  public AppModule_DaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ChatDao get() {
    // The database is requested only when get runs, not at construction, so creating this factory
    // does not request the database.
    return dao(databaseProvider.get());
  }

  public static AppModule_DaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new AppModule_DaoFactory(databaseProvider);
  }

  public static ChatDao dao(AppDatabase database) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.dao(database));
  }
}
