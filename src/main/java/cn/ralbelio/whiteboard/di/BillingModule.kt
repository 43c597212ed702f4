/*
 * Hilt module that builds the single app-wide BillingManager, fixing its payment platform and its
 * trigger plan when the manager is constructed.
 */
package cn.ralbelio.whiteboard.di

import android.content.Context
import cn.ralbelio.whiteboard.billing.ABTest.ProTriggerPlanType
import cn.ralbelio.whiteboard.billing.BillingManager
import cn.ralbelio.whiteboard.billing.PaymentPlatformType
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope

@Module
@InstallIn(SingletonComponent::class)
object BillingModule {

    @Provides
    @Singleton
    fun provideBillingManager(
        @ApplicationContext context: Context,
        coroutineScope: CoroutineScope
    ): BillingManager {
        // The literal uppercases to STRIPE, which matches neither named branch, so the else branch
        // yields PaymentPlatformType.STRIPE. The other branches are reached only for the strings
        // GOOGLE_PLAY or RELEASECODE.
        val paymentPlatform = when("STRIPE".uppercase()) {
            "GOOGLE_PLAY" -> PaymentPlatformType.GOOGLE_PLAY
            "RELEASECODE" -> PaymentPlatformType.RELEASECODE
            else -> PaymentPlatformType.STRIPE
        }
        val planType = ProTriggerPlanType.B_PLAN
        return BillingManager(context, coroutineScope, paymentPlatform, planType)
    }
}
