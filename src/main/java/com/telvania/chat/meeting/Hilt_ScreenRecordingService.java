/*
 * Runs Hilt injection for the screen-recording service. onCreate injects first, then calls the
 * Service's own onCreate. inject asks the component manager for the generated component, casts it
 * to the service's injector and passes this service to it.
 */
package com.telvania.chat.meeting;

import android.app.Service;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The base class that Hilt's Gradle plugin would generate for ScreenRecordingService: it injects
 * the service before its onCreate body runs.
 */
public abstract class Hilt_ScreenRecordingService extends Service implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // Double-checked locking: the volatile field lets the unlocked read see a fully built manager,
    // and the lock keeps two threads from each creating one.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ServiceComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected void inject() {
    // The flag makes repeated calls, such as one from an overriding subclass, inject only once.
    if (!injected) {
      injected = true;
      ((ScreenRecordingService_GeneratedInjector) this.generatedComponent()).injectScreenRecordingService(UnsafeCasts.<ScreenRecordingService>unsafeCast(this));
    }
  }
}
