/*
 * Supplies the ApiEndpointSelector from AppModule through a single factory object with no
 * dependencies, and rejects a null result.
 */
package com.telvania.chat.di;

import com.telvania.chat.data.api.ApiEndpointSelector;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ApiEndpointSelectorFactory implements Factory<ApiEndpointSelector> {
  @Override
  public ApiEndpointSelector get() {
    return apiEndpointSelector();
  }

  public static AppModule_ApiEndpointSelectorFactory create() {
    // The nested holder class is initialized on the first call, so the factory object is created
    // once, lazily, and every call returns that same object.
    return InstanceHolder.INSTANCE;
  }

  public static ApiEndpointSelector apiEndpointSelector() {
    // checkNotNullFromProvides throws if AppModule returns null, so null never enters the graph.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.apiEndpointSelector());
  }

  private static final class InstanceHolder {
    private static final AppModule_ApiEndpointSelectorFactory INSTANCE = new AppModule_ApiEndpointSelectorFactory();
  }
}
