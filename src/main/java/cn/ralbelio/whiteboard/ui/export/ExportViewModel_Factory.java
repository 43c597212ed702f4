/*
 * Builds ExportViewModel by pulling an ExportManager from its provider and calling the constructor
 * through newInstance. get() keeps no instance, so each call creates a new view model.
 */
package cn.ralbelio.whiteboard.ui.export;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ExportViewModel_Factory implements Factory<ExportViewModel> {
  private final Provider<ExportManager> exportManagerProvider;

  public ExportViewModel_Factory(Provider<ExportManager> exportManagerProvider) {
    this.exportManagerProvider = exportManagerProvider;
  }

  @Override
  public ExportViewModel get() {
    return newInstance(exportManagerProvider.get());
  }

  public static ExportViewModel_Factory create(Provider<ExportManager> exportManagerProvider) {
    return new ExportViewModel_Factory(exportManagerProvider);
  }

  /**
   * This static entry point serves callers that already hold an ExportManager.
   */
  public static ExportViewModel newInstance(ExportManager exportManager) {
    return new ExportViewModel(exportManager);
  }
}
