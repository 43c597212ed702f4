package cn.ralbelio.whiteboard.realtime

private object CollaborationManagerObjectStoreAuthKey2 : Function0<String> {
    /**
     * Returns the same constant string on every call.
     */
    override fun invoke(): String{
        return "YOUR_OBJECT_STORE_AUTH_KEY"
    }
}
