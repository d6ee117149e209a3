/*
 * Builds MeetingNetworkProbe from an OkHttpClient and the ApiEndpointSelector, both requested from
 * providers only when get runs.
 */
package com.telvania.chat.meeting;

import com.telvania.chat.data.api.ApiEndpointSelector;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class MeetingNetworkProbe_Factory implements Factory<MeetingNetworkProbe> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<ApiEndpointSelector> endpointsProvider;

  public MeetingNetworkProbe_Factory(Provider<OkHttpClient> clientProvider,
      Provider<ApiEndpointSelector> endpointsProvider) {
    this.clientProvider = clientProvider;
    this.endpointsProvider = endpointsProvider;
  }

  @Override
  public MeetingNetworkProbe get() {
    // The client comes first and then the selector, matching the constructor; no instance is kept,
    // so each get yields a new probe.
    return newInstance(clientProvider.get(), endpointsProvider.get());
  }

  public static MeetingNetworkProbe_Factory create(Provider<OkHttpClient> clientProvider,
      Provider<ApiEndpointSelector> endpointsProvider) {
    return new MeetingNetworkProbe_Factory(clientProvider, endpointsProvider);
  }

  public static MeetingNetworkProbe newInstance(OkHttpClient client,
      ApiEndpointSelector endpoints) {
    // Constructs the probe directly, with no null check on either argument.
    return new MeetingNetworkProbe(client, endpoints);
  }
}
