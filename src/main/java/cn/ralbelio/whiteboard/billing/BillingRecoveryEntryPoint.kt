/*
 * Lets classes Hilt cannot inject obtain the BillingManager from the application-level
 * SingletonComponent.
 */
package cn.ralbelio.whiteboard.billing

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface BillingRecoveryEntryPoint {
    fun billingManager(): BillingManager
}
