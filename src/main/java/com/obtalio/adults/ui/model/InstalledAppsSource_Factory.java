/*
 * Builds InstalledAppsSource objects from an installed-apps repository, an installed-apps scanner
 * and a Context. create only stores the three providers; get asks each for one value, in
 * constructor order, and passes them to newInstance, which calls the constructor directly. Nothing
 * is kept between calls, so every get returns a new InstalledAppsSource. RulesFeed_Factory takes a
 * provider of this same type, so one of these factories can feed it.
 */
package com.obtalio.adults.ui.model;

import android.content.Context;

import com.obtalio.adults.sync.InstalledAppsScanner;
import com.obtalio.core.data.repo.InstalledAppsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class InstalledAppsSource_Factory implements Factory<InstalledAppsSource> {
  private final Provider<InstalledAppsRepository> installedAppsProvider;

  private final Provider<InstalledAppsScanner> scannerProvider;

  private final Provider<Context> contextProvider;

  private InstalledAppsSource_Factory(Provider<InstalledAppsRepository> installedAppsProvider,
      Provider<InstalledAppsScanner> scannerProvider, Provider<Context> contextProvider) {
    this.installedAppsProvider = installedAppsProvider;
    this.scannerProvider = scannerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public InstalledAppsSource get() {
    // The three providers are called in the order repository, scanner, context, which must match
    // the constructor parameter order in newInstance.
    return newInstance(installedAppsProvider.get(), scannerProvider.get(), contextProvider.get());
  }

  public static InstalledAppsSource_Factory create(
      Provider<InstalledAppsRepository> installedAppsProvider,
      Provider<InstalledAppsScanner> scannerProvider, Provider<Context> contextProvider) {
    return new InstalledAppsSource_Factory(installedAppsProvider, scannerProvider, contextProvider);
  }

  /**
   * Static path for callers that already hold all three objects; both this and get construct the
   * object the same way.
   */
  public static InstalledAppsSource newInstance(InstalledAppsRepository installedApps,
      InstalledAppsScanner scanner, Context context) {
    return new InstalledAppsSource(installedApps, scanner, context);
  }
}
