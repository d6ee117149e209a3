/*
 * Produces the OkHttpClient from three collaborators, an ApiEndpointInterceptor, an
 * AuthInterceptor and a TokenAuthenticator, each taken from its provider only when get runs.
 * AppModule's okHttp method combines them, and a null client is rejected. The ApiService,
 * MeetingApiService and MeetingNetworkProbe factories request the client this produces.
 */
package com.telvania.chat.di;

import com.telvania.chat.data.api.ApiEndpointInterceptor;
import com.telvania.chat.data.api.AuthInterceptor;
import com.telvania.chat.data.api.TokenAuthenticator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AppModule_OkHttpFactory implements Factory<OkHttpClient> {
  private final Provider<ApiEndpointInterceptor> endpointInterceptorProvider;

  private final Provider<AuthInterceptor> interceptorProvider;

  private final Provider<TokenAuthenticator> authenticatorProvider;

  public AppModule_OkHttpFactory(
      Provider<ApiEndpointInterceptor> endpointInterceptorProvider,
      Provider<AuthInterceptor> interceptorProvider,
      Provider<TokenAuthenticator> authenticatorProvider) {
    this.endpointInterceptorProvider = endpointInterceptorProvider;
    this.interceptorProvider = interceptorProvider;
    this.authenticatorProvider = authenticatorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Argument order follows okHttp's parameter list; because the three collaborator types differ,
    // passing them in the wrong order fails to compile.
    return okHttp(endpointInterceptorProvider.get(), interceptorProvider.get(), authenticatorProvider.get());
  }

  public static AppModule_OkHttpFactory create(
      Provider<ApiEndpointInterceptor> endpointInterceptorProvider,
      Provider<AuthInterceptor> interceptorProvider,
      Provider<TokenAuthenticator> authenticatorProvider) {
    return new AppModule_OkHttpFactory(endpointInterceptorProvider, interceptorProvider, authenticatorProvider);
  }

  public static OkHttpClient okHttp(ApiEndpointInterceptor endpointInterceptor,
      AuthInterceptor interceptor, TokenAuthenticator authenticator) {
    // Throws instead of returning null, so a missing client surfaces here instead of at the first
    // request.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.okHttp(endpointInterceptor, interceptor, authenticator));
  }
}
