package cn.ralbelio.whiteboard.billing

internal class MarkAcknowledgedAction(
    private val owner: GooglePlayBillingClient,
    private val token: String,
) {
    /**
     * Updates only the recovery record; no Play Billing call is made.
     */
    operator fun invoke() {
        owner.recovery.markAcknowledged(token)
    }
}
