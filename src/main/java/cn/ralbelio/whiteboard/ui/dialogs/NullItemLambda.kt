/*
 * A single shared function that returns null for whatever item it receives.
 */
package cn.ralbelio.whiteboard.ui.dialogs

private object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
