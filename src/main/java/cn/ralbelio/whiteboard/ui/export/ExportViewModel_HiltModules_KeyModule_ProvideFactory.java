/*
 * Exposes KeyModule's class-name string as a Factory<String> by delegating to
 * ExportViewModel_HiltModules.KeyModule.provide() and wrapping the result in a null check. The
 * factory has no state, so create() always returns the one lazily built holder instance.
 */
package cn.ralbelio.whiteboard.ui.export;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ExportViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static ExportViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(ExportViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final ExportViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ExportViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
