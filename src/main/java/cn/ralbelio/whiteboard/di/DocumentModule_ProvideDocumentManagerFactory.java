/*
 * Supplies DocumentManager by resolving a Context, the WhiteboardDatabase and a CoroutineScope and
 * passing them to DocumentModule.INSTANCE.provideDocumentManager. DocumentManager is the type that
 * both repository factories in this program take as their first dependency, so the database and
 * the scope feed into repository construction through this manager.
 */
package cn.ralbelio.whiteboard.di;

import android.content.Context;

import cn.ralbelio.whiteboard.data.file.DocumentManager;
import cn.ralbelio.whiteboard.data.local.database.WhiteboardDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class DocumentModule_ProvideDocumentManagerFactory implements Factory<DocumentManager> {
  private final Provider<Context> contextProvider;

  private final Provider<WhiteboardDatabase> databaseProvider;

  private final Provider<CoroutineScope> coroutineScopeProvider;

  public DocumentModule_ProvideDocumentManagerFactory(Provider<Context> contextProvider,
      Provider<WhiteboardDatabase> databaseProvider,
      Provider<CoroutineScope> coroutineScopeProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
    this.coroutineScopeProvider = coroutineScopeProvider;
  }

  @Override
  public DocumentManager get() {
    // Providers are read in constructor order: context, then database, then scope. If any of them
    // throws, the module method is never reached.
    return provideDocumentManager(contextProvider.get(), databaseProvider.get(), coroutineScopeProvider.get());
  }

  public static DocumentModule_ProvideDocumentManagerFactory create(
      Provider<Context> contextProvider, Provider<WhiteboardDatabase> databaseProvider,
      Provider<CoroutineScope> coroutineScopeProvider) {
    return new DocumentModule_ProvideDocumentManagerFactory(contextProvider, databaseProvider, coroutineScopeProvider);
  }

  public static DocumentManager provideDocumentManager(Context context,
      WhiteboardDatabase database, CoroutineScope coroutineScope) {
    // Null results are rejected by checkNotNullFromProvides with an exception.
    return Preconditions.checkNotNullFromProvides(DocumentModule.INSTANCE.provideDocumentManager(context, database, coroutineScope));
  }
}
