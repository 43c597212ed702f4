/*
 * Supplies TrialManager from a Context through TrialModule.INSTANCE.provideTrialManager, reading
 * the context provider on every get() call.
 */
package cn.ralbelio.whiteboard.di;

import android.content.Context;

import cn.ralbelio.whiteboard.billing.TrialManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TrialModule_ProvideTrialManagerFactory implements Factory<TrialManager> {
  private final Provider<Context> contextProvider;

  public TrialModule_ProvideTrialManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TrialManager get() {
    return provideTrialManager(contextProvider.get());
  }

  public static TrialModule_ProvideTrialManagerFactory create(
      Provider<Context> contextProvider) {
    return new TrialModule_ProvideTrialManagerFactory(contextProvider);
  }

  public static TrialManager provideTrialManager(Context context) {
    // checkNotNullFromProvides throws when the module returns null, so consumers can rely on a
    // non-null trial manager.
    return Preconditions.checkNotNullFromProvides(TrialModule.INSTANCE.provideTrialManager(context));
  }
}
