package cn.ralbelio.whiteboard.realtime

/**
 * Sorts oldest timestampSeconds first; equal values compare as equal.
 */
private class CollaborationManagerHandleMoveModelsInitializationSortedBy1<T> : Comparator<CollaborationManager.ParsedMoveView> {
    override fun compare(a: CollaborationManager.ParsedMoveView, b: CollaborationManager.ParsedMoveView): Int {
        return compareValues(a.timestampSeconds, b.timestampSeconds)
    }
}
