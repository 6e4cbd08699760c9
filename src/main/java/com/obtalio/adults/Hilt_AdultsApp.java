/*
 * Gives the application its dependency graph. The component manager builds the singleton component
 * lazily, from a supplier bound to this application as its context. onCreate injects the
 * subclass's fields before Application.onCreate runs, so AdultsApp's own onCreate body sees them
 * set as soon as super returns.
 */
package com.obtalio.adults;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The base Hilt generates for the application: it builds the singleton component from the
 * application context on first use and injects AdultsApp before its onCreate body runs.
 */
public abstract class Hilt_AdultsApp extends Application implements GeneratedComponentManagerHolder {
  /**
   * Becomes true on the first injection, and after that hiltInternalInject does nothing.
   */
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      // Runs on the first generatedComponent call. The application context module lets the graph
      // provide this application wherever a Context is asked for.
      return DaggerAdultsApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_AdultsApp.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injects before Application.onCreate runs, so the fields are set by the time the subclass
    // continues.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      // The flag is set before injecting, so an injection that throws is not retried by a later
      // call.
      injected = true;
      ((AdultsApp_GeneratedInjector) generatedComponent()).injectAdultsApp(UnsafeCasts.<AdultsApp>unsafeCast(this));
    }
  }
}
