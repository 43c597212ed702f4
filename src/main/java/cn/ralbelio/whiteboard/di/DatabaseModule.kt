/*
 * Supplies the one Room database instance for the app, built with the app-wide coroutine scope
 * that the database factory receives.
 */
package cn.ralbelio.whiteboard.di

import android.content.Context
import cn.ralbelio.whiteboard.data.local.database.WhiteboardDatabase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    @Provides
    @Singleton
    fun provideWhiteboardDatabase(
        @ApplicationContext context: Context,
        coroutineScope: CoroutineScope
    ): WhiteboardDatabase = WhiteboardDatabase.getDatabase(context, coroutineScope)
}
