/*
 * Suspending helper that passes the Uri straight to CustomBackgroundStore.importImage.
 */
package cn.ralbelio.whiteboard.ui.background

import android.net.Uri

internal suspend fun importImage(
    store: CustomBackgroundStore,
    uri: Uri,
) {
    store.importImage(uri)
}
