package cn.ralbelio.whiteboard.data.db.entity

/**
 * id defaults to 1, so every instance built without an id shares it.
 */
data class UserPreferencesEntity(
    val id: Int = 1,
    val lastDocumentId: String?,
    val defaultBackgroundColor: Int,
    val defaultPenColor: Int,
    val defaultPenWidth: Float,
    val autoSaveInterval: Long = 30000,
    val themeMode: String = "system"
)
