/*
 * Supplies the Gson instance from AppModule through one lazily held factory object with no
 * dependencies; a null from AppModule causes an exception.
 */
package com.telvania.chat.di;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_GsonFactory implements Factory<Gson> {
  @Override
  public Gson get() {
    return gson();
  }

  public static AppModule_GsonFactory create() {
    // Every call returns the same factory.
    return InstanceHolder.INSTANCE;
  }

  public static Gson gson() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.gson());
  }

  private static final class InstanceHolder {
    private static final AppModule_GsonFactory INSTANCE = new AppModule_GsonFactory();
  }
}
