/*
 * Supplies WhiteboardRepository from a DocumentManager and a Context through
 * RepositoryModule.INSTANCE.provideWhiteboardRepository. It takes the same two inputs as
 * WhiteboardRepository_Factory. Unlike that factory, it reaches the repository through the module
 * method rather than the constructor and adds a null check on the result.
 */
package cn.ralbelio.whiteboard.di;

import android.content.Context;

import cn.ralbelio.whiteboard.data.file.DocumentManager;
import cn.ralbelio.whiteboard.data.repository.WhiteboardRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RepositoryModule_ProvideWhiteboardRepositoryFactory implements Factory<WhiteboardRepository> {
  private final Provider<DocumentManager> documentManagerProvider;

  private final Provider<Context> contextProvider;

  public RepositoryModule_ProvideWhiteboardRepositoryFactory(
      Provider<DocumentManager> documentManagerProvider, Provider<Context> contextProvider) {
    this.documentManagerProvider = documentManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public WhiteboardRepository get() {
    // Each get() queries both providers and calls the module again, and nothing is memoized here.
    return provideWhiteboardRepository(documentManagerProvider.get(), contextProvider.get());
  }

  public static RepositoryModule_ProvideWhiteboardRepositoryFactory create(
      Provider<DocumentManager> documentManagerProvider, Provider<Context> contextProvider) {
    return new RepositoryModule_ProvideWhiteboardRepositoryFactory(documentManagerProvider, contextProvider);
  }

  public static WhiteboardRepository provideWhiteboardRepository(
      DocumentManager documentManager, Context context) {
    // A null repository is rejected with an exception from checkNotNullFromProvides.
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideWhiteboardRepository(documentManager, context));
  }
}
