/*
 * Suspending helper that passes the ARGB int to CustomBackgroundStore.removeColor.
 */
package cn.ralbelio.whiteboard.ui.background

internal suspend fun removeColor(
    store: CustomBackgroundStore,
    argb: Int,
) {
    store.removeColor(argb)
}
