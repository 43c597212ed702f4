package cn.ralbelio.whiteboard.data.db.entity

/**
 * Holds one tag for one document; data-class equality makes identical pairs compare equal.
 */
data class TagEntity(
    val tag: String,
    val documentId: String
)
