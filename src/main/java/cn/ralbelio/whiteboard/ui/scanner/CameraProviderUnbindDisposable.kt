/*
 * On effect disposal, unbinds all use cases from the provider in the shared reference, and does
 * nothing while that reference holds null.
 */
package cn.ralbelio.whiteboard.ui.scanner

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

class CameraProviderUnbindDisposable(
    private val cameraProvider: Ref.ObjectRef<ProcessCameraProvider?>
) : DisposableEffectResult {
    override fun dispose() {
        cameraProvider.element?.unbindAll()
    }
}
