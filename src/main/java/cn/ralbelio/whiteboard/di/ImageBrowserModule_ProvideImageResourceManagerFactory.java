/*
 * Supplies ImageResourceManager by combining a Context with an ImageDataConverter through
 * ImageBrowserModule.INSTANCE.provideImageResourceManager. The converter is requested from its own
 * provider on each get(), so the converter factory in this program can supply it.
 */
package cn.ralbelio.whiteboard.di;

import android.content.Context;

import cn.ralbelio.whiteboard.ui.imageviewer.ImageDataConverter;
import cn.ralbelio.whiteboard.ui.imageviewer.ImageResourceManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ImageBrowserModule_ProvideImageResourceManagerFactory implements Factory<ImageResourceManager> {
  private final Provider<Context> contextProvider;

  private final Provider<ImageDataConverter> converterProvider;

  public ImageBrowserModule_ProvideImageResourceManagerFactory(Provider<Context> contextProvider,
      Provider<ImageDataConverter> converterProvider) {
    this.contextProvider = contextProvider;
    this.converterProvider = converterProvider;
  }

  @Override
  public ImageResourceManager get() {
    // The context is resolved before the converter, and both are passed straight to the module
    // method without being kept.
    return provideImageResourceManager(contextProvider.get(), converterProvider.get());
  }

  public static ImageBrowserModule_ProvideImageResourceManagerFactory create(
      Provider<Context> contextProvider, Provider<ImageDataConverter> converterProvider) {
    return new ImageBrowserModule_ProvideImageResourceManagerFactory(contextProvider, converterProvider);
  }

  public static ImageResourceManager provideImageResourceManager(Context context,
      ImageDataConverter converter) {
    // A null manager from the module causes checkNotNullFromProvides to throw.
    return Preconditions.checkNotNullFromProvides(ImageBrowserModule.INSTANCE.provideImageResourceManager(context, converter));
  }
}
