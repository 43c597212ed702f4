/*
 * Builds WhiteboardRepository instances: get() pulls a DocumentManager and a Context from the two
 * providers on each call and hands them to newInstance, which calls the constructor directly.
 * get() caches nothing, so each call constructs a new repository.
 */
package cn.ralbelio.whiteboard.data.repository;

import android.content.Context;

import cn.ralbelio.whiteboard.data.file.DocumentManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WhiteboardRepository_Factory implements Factory<WhiteboardRepository> {
  private final Provider<DocumentManager> documentManagerProvider;

  private final Provider<Context> contextProvider;

  public WhiteboardRepository_Factory(Provider<DocumentManager> documentManagerProvider,
      Provider<Context> contextProvider) {
    this.documentManagerProvider = documentManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public WhiteboardRepository get() {
    // The document manager provider is queried before the context provider, which matches the
    // constructor's argument order.
    return newInstance(documentManagerProvider.get(), contextProvider.get());
  }

  public static WhiteboardRepository_Factory create(
      Provider<DocumentManager> documentManagerProvider, Provider<Context> contextProvider) {
    return new WhiteboardRepository_Factory(documentManagerProvider, contextProvider);
  }

  /**
   * Being static, this lets callers that already hold resolved dependencies build a repository
   * without wrapping them in providers.
   */
  public static WhiteboardRepository newInstance(DocumentManager documentManager,
      Context context) {
    return new WhiteboardRepository(documentManager, context);
  }
}
