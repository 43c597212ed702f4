/*
 * Hilt module that supplies the image viewer's ImageDataConverter and ImageResourceManager as
 * app-wide singletons. The converter is built first, and Hilt passes that same instance into the
 * resource manager along with the application context.
 */
package cn.ralbelio.whiteboard.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object ImageBrowserModule {

    @Provides
    @Singleton
    fun provideImageDataConverter(): cn.ralbelio.whiteboard.ui.imageviewer.ImageDataConverter {
        return cn.ralbelio.whiteboard.ui.imageviewer.ImageDataConverter()
    }

    /**
     * Depends on provideImageDataConverter above, so the resource manager and every other injector
     * share one converter.
     */
    @Provides
    @Singleton
    fun provideImageResourceManager(
        @ApplicationContext context: Context,
        converter: cn.ralbelio.whiteboard.ui.imageviewer.ImageDataConverter
    ): cn.ralbelio.whiteboard.ui.imageviewer.ImageResourceManager {
        return cn.ralbelio.whiteboard.ui.imageviewer.ImageResourceManager(context, converter)
    }
}
