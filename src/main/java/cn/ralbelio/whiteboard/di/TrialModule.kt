/*
 * Hilt module that provides one TrialManager for the whole application, built from the application
 * context so it outlives any single Activity.
 */
package cn.ralbelio.whiteboard.di

import android.content.Context
import cn.ralbelio.whiteboard.billing.TrialManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object TrialModule {

    @Provides
    @Singleton
    fun provideTrialManager(
        @ApplicationContext context: Context
    ): TrialManager {
        return TrialManager(context)
    }
}
