/*
 * Member-injection hook for WhiteboardApp; the root component SingletonC implements it.
 */
package cn.ralbelio.whiteboard;

public interface WhiteboardApp_GeneratedInjector {
  void injectWhiteboardApp(WhiteboardApp whiteboardApp);
}
