/*
 * Turns a Boolean callback into the recovery worker's scheduling call, passing the flag through
 * with the stored context.
 */
package cn.ralbelio.whiteboard.billing

import android.content.Context

internal class RecoveryScheduler(private val context: Context) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        GoogleBillingRecoveryWorker.schedule(context, enabled)
    }
}
