/*
 * The singleton component implements this interface, and Hilt_AdultsApp casts the component to it
 * to inject the application.
 */
package com.obtalio.adults;

/**
 * Entry point the singleton component uses to fill AdultsApp's injected fields.
 */
public interface AdultsApp_GeneratedInjector {
  void injectAdultsApp(AdultsApp adultsApp);
}
