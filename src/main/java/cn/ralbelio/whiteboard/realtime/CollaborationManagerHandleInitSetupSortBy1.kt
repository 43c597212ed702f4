package cn.ralbelio.whiteboard.realtime

/**
 * Sorts oldest timestamp first; equal timestamps compare as equal.
 */
private class CollaborationManagerHandleInitSetupSortBy1<T> : Comparator<DrawingSyncData> {
    override fun compare(a: DrawingSyncData, b: DrawingSyncData): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
