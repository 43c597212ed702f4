/*
 * Supplies ExportManager, which needs only a Context, through
 * ExportModule.INSTANCE.provideExportManager. The ExportViewModel factory in this program consumes
 * that type.
 */
package cn.ralbelio.whiteboard.di;

import android.content.Context;

import cn.ralbelio.whiteboard.ui.export.ExportManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ExportModule_ProvideExportManagerFactory implements Factory<ExportManager> {
  private final Provider<Context> contextProvider;

  public ExportModule_ProvideExportManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ExportManager get() {
    // The context is fetched anew on each call, and no manager is cached here.
    return provideExportManager(contextProvider.get());
  }

  public static ExportModule_ProvideExportManagerFactory create(
      Provider<Context> contextProvider) {
    return new ExportModule_ProvideExportManagerFactory(contextProvider);
  }

  public static ExportManager provideExportManager(Context context) {
    // checkNotNullFromProvides turns a null module result into an exception.
    return Preconditions.checkNotNullFromProvides(ExportModule.INSTANCE.provideExportManager(context));
  }
}
