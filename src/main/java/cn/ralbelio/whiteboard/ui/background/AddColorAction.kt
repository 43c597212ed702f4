/*
 * Suspending action that adds one fixed color to the background store.
 */
package cn.ralbelio.whiteboard.ui.background

private class AddColorAction(private val library: CustomBackgroundStore, private val color: Int) {
    suspend operator fun invoke() {
        library.addColor(color)
    }
}
