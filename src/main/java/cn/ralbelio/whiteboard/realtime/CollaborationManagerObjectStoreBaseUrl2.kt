package cn.ralbelio.whiteboard.realtime

private object CollaborationManagerObjectStoreBaseUrl2 : Function0<String> {
    override fun invoke(): String{
        // Trailing slashes are stripped so appending "/key" leaves exactly one separator; "base/"
        // becomes "base".
        return CollabDomainResolver.syncingBaseUrl().trimEnd('/')
    }
}
