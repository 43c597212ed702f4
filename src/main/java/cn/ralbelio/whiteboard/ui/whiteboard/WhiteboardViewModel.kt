package cn.ralbelio.whiteboard.ui.whiteboard

/**
 * Trims; null or blank becomes null, so "  a " gives "a".
 */
private fun normalizedPdfImportMetadataValue(value: String?): String? {
    return value?.trim()
        ?.takeIf { it.isNotEmpty() }
}
