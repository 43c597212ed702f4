/*
 * Supplies a BillingManager through BillingModule.INSTANCE.provideBillingManager, resolving the
 * Context and the CoroutineScope from providers each time get() runs. The scope arrives as a
 * Provider, so the binding that backs it decides whether billing shares its scope with other
 * managers.
 */
package cn.ralbelio.whiteboard.di;

import android.content.Context;

import cn.ralbelio.whiteboard.billing.BillingManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class BillingModule_ProvideBillingManagerFactory implements Factory<BillingManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CoroutineScope> coroutineScopeProvider;

  public BillingModule_ProvideBillingManagerFactory(Provider<Context> contextProvider,
      Provider<CoroutineScope> coroutineScopeProvider) {
    this.contextProvider = contextProvider;
    this.coroutineScopeProvider = coroutineScopeProvider;
  }

  @Override
  public BillingManager get() {
    // Both providers are called on every get(), and this factory holds no cached manager.
    return provideBillingManager(contextProvider.get(), coroutineScopeProvider.get());
  }

  public static BillingModule_ProvideBillingManagerFactory create(
      Provider<Context> contextProvider, Provider<CoroutineScope> coroutineScopeProvider) {
    return new BillingModule_ProvideBillingManagerFactory(contextProvider, coroutineScopeProvider);
  }

  public static BillingManager provideBillingManager(Context context,
      CoroutineScope coroutineScope) {
    // A null return from the module method makes checkNotNullFromProvides throw instead of passing
    // null on to consumers.
    return Preconditions.checkNotNullFromProvides(BillingModule.INSTANCE.provideBillingManager(context, coroutineScope));
  }
}
