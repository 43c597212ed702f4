/*
 * Detaches the given observer from the owner's lifecycle on dispose, so it stops receiving events
 * once the composition leaves; pass the same owner and observer that were registered.
 */
package cn.ralbelio.whiteboard.ui.whiteboard

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 生命周期观察者清理效果
 *
 * 在组合销毁时移除生命周期观察者
 */
internal class LifecycleObserverDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
