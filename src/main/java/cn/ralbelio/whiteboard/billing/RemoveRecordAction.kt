package cn.ralbelio.whiteboard.billing

internal class RemoveRecordAction(
    private val owner: GooglePlayBillingClient,
    private val token: String,
) {
    /**
     * Drops the recovery record for this token; no billing call is made.
     */
    operator fun invoke() {
        owner.recovery.remove(token)
    }
}
