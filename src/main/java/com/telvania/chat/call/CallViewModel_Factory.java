/*
 * Builds a new CallViewModel on each get call, around a CallManager drawn from the provider at
 * that moment; newInstance takes a manager already obtained.
 */
package com.telvania.chat.call;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CallViewModel_Factory implements Factory<CallViewModel> {
  private final Provider<CallManager> managerProvider;

  public CallViewModel_Factory(Provider<CallManager> managerProvider) {
    this.managerProvider = managerProvider;
  }

  @Override
  public CallViewModel get() {
    return newInstance(managerProvider.get());
  }

  public static CallViewModel_Factory create(Provider<CallManager> managerProvider) {
    return new CallViewModel_Factory(managerProvider);
  }

  public static CallViewModel newInstance(CallManager manager) {
    return new CallViewModel(manager);
  }
}
