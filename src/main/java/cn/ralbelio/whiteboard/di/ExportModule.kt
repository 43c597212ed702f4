/*
 * Hilt module that provides a single ExportManager per application, built with the application
 * context so it is not tied to an Activity's lifetime.
 */
package cn.ralbelio.whiteboard.di

import android.content.Context
import cn.ralbelio.whiteboard.ui.export.ExportManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object ExportModule {

    @Provides
    @Singleton
    fun provideExportManager(
        @ApplicationContext context: Context
    ): ExportManager {
        return ExportManager(context)
    }
}
