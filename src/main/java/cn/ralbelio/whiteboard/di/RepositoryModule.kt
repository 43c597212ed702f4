/*
 * Hilt module that builds the single WhiteboardRepository from the singleton DocumentManager and
 * the application context.
 */
package cn.ralbelio.whiteboard.di

import android.content.Context
import cn.ralbelio.whiteboard.data.file.DocumentManager
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object RepositoryModule {

    /**
     * 提供 WhiteboardRepository 实例
     */
    @Provides
    @Singleton
    fun provideWhiteboardRepository(
        documentManager: DocumentManager,
        @ApplicationContext context: Context
    ): WhiteboardRepository {
        // The DocumentManager here is the instance DocumentModule provides, so the repository and
        // every other injector of DocumentManager work on the same object.
        return WhiteboardRepository(
            documentManager = documentManager,
            context = context
        )
    }
}
