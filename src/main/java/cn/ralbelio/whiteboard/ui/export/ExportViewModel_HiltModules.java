/*
 * Registers ExportViewModel with Hilt's view model lookup in two pieces. BindsModule maps the
 * class name to the instance as a ViewModel, and KeyModule adds that same name to a set of keys.
 */
package cn.ralbelio.whiteboard.ui.export;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ExportViewModel_HiltModules {
  /**
   * The private constructor means this class only groups the nested modules and is never
   * instantiated.
   */
  private ExportViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This map key and the string returned by KeyModule.provide() are the same class name.
     */
    @Binds
    @IntoMap
    @StringKey("cn.ralbelio.whiteboard.ui.export.ExportViewModel")
    public abstract ViewModel binds(ExportViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "cn.ralbelio.whiteboard.ui.export.ExportViewModel";
    }
  }
}
