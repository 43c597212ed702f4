/*
 * Runs purchase recovery as a WorkManager coroutine job gated by a platform string; the primary
 * constructor takes the platform and recovery function directly, while the two-argument one builds
 * them itself.
 */
package cn.ralbelio.whiteboard.billing

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.hilt.android.EntryPointAccessors
import java.util.concurrent.CancellationException

/**
 * Retries recovery of Google Play purchases. On any other billing platform the
 * work finishes immediately with success.
 */
internal class GoogleBillingRecoveryWorker(
    context: Context,
    params: WorkerParameters,
    private val platform: String,
    private val recover: suspend () -> Boolean
) : CoroutineWorker(context, params) {
    /**
     * With the platform fixed to STRIPE, doWork returns success before this lambda, which looks up
     * the billing manager through a Hilt entry point, is ever called.
     */
    constructor(context: Context, params: WorkerParameters) : this(
        context = context,
        params = params,
        platform = "STRIPE",
        recover = {
            EntryPointAccessors.fromApplication(
                context.applicationContext,
                BillingRecoveryEntryPoint::class.java
            ).billingManager().recoverGooglePurchases()
        }
    )

    override suspend fun doWork(): Result {
        if (platform != "GOOGLE_PLAY") return Result.success()
        return try {
            if (recover()) Result.success() else Result.retry()
        } catch (error: CancellationException) {
            // Rethrowing lets cancellation of the work end the coroutine instead of being turned
            // into a retry.
            throw error
        } catch (_: Exception) {
            // Any other failure asks for another attempt, the same as a false result from recover.
            Result.retry()
        }
    }

    companion object {
        const val WORK_NAME = "google_purchase_recovery"

        @Suppress("UNUSED_PARAMETER")
        internal fun schedule(context: Context, newPurchase: Boolean) {
            // This build variant schedules no background recovery work.
        }
    }
}
