package cn.ralbelio.whiteboard.billing

// Purchase callback that ignores the outcome.
@Suppress("unused")
private object OnForeground : (Boolean, String?) -> Unit {
    /**
     * Empty body: the outcome and the message are both dropped.
     */
    override fun invoke(purchased: Boolean, message: String?) {
    }
}
