/*
 * Supplies the ApiProduct binding, which needs no inputs: get delegates to the static
 * provideApiProduct, which asks AdultsBindingsModule.INSTANCE and throws on null.
 */
package com.obtalio.adults.di;

import com.obtalio.core.network.ApiProduct;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AdultsBindingsModule_ProvideApiProductFactory implements Factory<ApiProduct> {
  @Override
  public ApiProduct get() {
    return provideApiProduct();
  }

  public static AdultsBindingsModule_ProvideApiProductFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ApiProduct provideApiProduct() {
    return Preconditions.checkNotNullFromProvides(AdultsBindingsModule.INSTANCE.provideApiProduct());
  }

  /**
   * Holder idiom: the single factory is created when InstanceHolder is first touched, on the first
   * create call, and every create call returns that same object.
   */
  private static final class InstanceHolder {
    static final AdultsBindingsModule_ProvideApiProductFactory INSTANCE = new AdultsBindingsModule_ProvideApiProductFactory();
  }
}
