/*
 * Hilt module that supplies one DocumentManager for the whole app. It is backed by
 * DocumentManagerImpl and wired to the application context, the WhiteboardDatabase and the shared
 * CoroutineScope, all taken from the singleton graph.
 */
package cn.ralbelio.whiteboard.di

import android.content.Context
import cn.ralbelio.whiteboard.data.file.DocumentManager
import cn.ralbelio.whiteboard.data.file.DocumentManagerImpl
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
object DocumentModule {

    /**
     * 提供 DocumentManager 实例
     */
    @Provides
    @Singleton
    fun provideDocumentManager(
        @ApplicationContext context: Context,
        database: WhiteboardDatabase,
        coroutineScope: CoroutineScope
    ): DocumentManager {
        // Anything that injects the DocumentManager interface gets this implementation. Because of
        // @Singleton, every injection receives the same instance, including the one
        // RepositoryModule passes to WhiteboardRepository.
        return DocumentManagerImpl(
            context = context,
            database = database,
            coroutineScope = coroutineScope
        )
    }
}
