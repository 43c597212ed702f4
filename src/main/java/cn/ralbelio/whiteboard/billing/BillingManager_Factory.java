/*
 * Builds BillingManager instances for Dagger from four providers: context, coroutine scope,
 * payment platform type and pro-trigger plan type. create() wraps the providers in a factory.
 * get() pulls one value from each provider in that order and passes them to newInstance(), which
 * calls the constructor directly.
 */
package cn.ralbelio.whiteboard.billing;

import android.content.Context;

import cn.ralbelio.whiteboard.billing.ABTest.ProTriggerPlanType;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class BillingManager_Factory implements Factory<BillingManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CoroutineScope> coroutineScopeProvider;

  private final Provider<PaymentPlatformType> selectedPaymentPlatformTypeProvider;

  private final Provider<ProTriggerPlanType> proTriggerPlanTypeProvider;

  public BillingManager_Factory(Provider<Context> contextProvider,
      Provider<CoroutineScope> coroutineScopeProvider,
      Provider<PaymentPlatformType> selectedPaymentPlatformTypeProvider,
      Provider<ProTriggerPlanType> proTriggerPlanTypeProvider) {
    this.contextProvider = contextProvider;
    this.coroutineScopeProvider = coroutineScopeProvider;
    this.selectedPaymentPlatformTypeProvider = selectedPaymentPlatformTypeProvider;
    this.proTriggerPlanTypeProvider = proTriggerPlanTypeProvider;
  }

  @Override
  public BillingManager get() {
    return newInstance(contextProvider.get(), coroutineScopeProvider.get(), selectedPaymentPlatformTypeProvider.get(), proTriggerPlanTypeProvider.get());
  }

  public static BillingManager_Factory create(Provider<Context> contextProvider,
      Provider<CoroutineScope> coroutineScopeProvider,
      Provider<PaymentPlatformType> selectedPaymentPlatformTypeProvider,
      Provider<ProTriggerPlanType> proTriggerPlanTypeProvider) {
    return new BillingManager_Factory(contextProvider, coroutineScopeProvider, selectedPaymentPlatformTypeProvider, proTriggerPlanTypeProvider);
  }

  /**
   * Usable without providers. The argument order must match the BillingManager constructor's.
   */
  public static BillingManager newInstance(Context context, CoroutineScope coroutineScope,
      PaymentPlatformType selectedPaymentPlatformType, ProTriggerPlanType proTriggerPlanType) {
    return new BillingManager(context, coroutineScope, selectedPaymentPlatformType, proTriggerPlanType);
  }
}
