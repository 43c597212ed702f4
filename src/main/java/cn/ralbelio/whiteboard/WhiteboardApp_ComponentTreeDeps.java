/*
 * An empty final class with no members and no behavior of its own.
 */
package cn.ralbelio.whiteboard;

public final class WhiteboardApp_ComponentTreeDeps {
}
