/*
 * Supplies ImageDataConverter from ImageBrowserModule.INSTANCE with no inputs, so a single
 * stateless factory instance is shared by all create() callers. The converter is the type that the
 * image resource manager factory takes as a dependency.
 */
package cn.ralbelio.whiteboard.di;

import cn.ralbelio.whiteboard.ui.imageviewer.ImageDataConverter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ImageBrowserModule_ProvideImageDataConverterFactory implements Factory<ImageDataConverter> {
  @Override
  public ImageDataConverter get() {
    return provideImageDataConverter();
  }

  public static ImageBrowserModule_ProvideImageDataConverterFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ImageDataConverter provideImageDataConverter() {
    return Preconditions.checkNotNullFromProvides(ImageBrowserModule.INSTANCE.provideImageDataConverter());
  }

  /**
   * This holder class defers creating the shared factory until create() is first called.
   */
  private static final class InstanceHolder {
    private static final ImageBrowserModule_ProvideImageDataConverterFactory INSTANCE = new ImageBrowserModule_ProvideImageDataConverterFactory();
  }
}
