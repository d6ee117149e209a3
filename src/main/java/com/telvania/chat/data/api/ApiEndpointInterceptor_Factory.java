/*
 * Builds ApiEndpointInterceptor objects, each wrapped around an ApiEndpointSelector. get resolves
 * the selector provider on every call and passes the result to newInstance, so whether
 * interceptors share one selector depends on how that provider is bound.
 */
package com.telvania.chat.data.api;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApiEndpointInterceptor_Factory implements Factory<ApiEndpointInterceptor> {
  private final Provider<ApiEndpointSelector> endpointsProvider;

  public ApiEndpointInterceptor_Factory(Provider<ApiEndpointSelector> endpointsProvider) {
    this.endpointsProvider = endpointsProvider;
  }

  @Override
  public ApiEndpointInterceptor get() {
    return newInstance(endpointsProvider.get());
  }

  public static ApiEndpointInterceptor_Factory create(Provider<ApiEndpointSelector> endpointsProvider) {
    return new ApiEndpointInterceptor_Factory(endpointsProvider);
  }

  public static ApiEndpointInterceptor newInstance(ApiEndpointSelector endpoints) {
    return new ApiEndpointInterceptor(endpoints);
  }
}
