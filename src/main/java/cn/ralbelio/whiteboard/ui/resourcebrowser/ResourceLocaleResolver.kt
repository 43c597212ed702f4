/*
 * Builds an ordered list of locale tags to try, from most specific to fallback. A LinkedHashSet
 * keeps the first-insertion order and drops duplicates.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import java.util.Locale

object ResourceLocaleResolver {
    fun localeCandidates(locale: Locale = Locale.getDefault()): List<String> {
        val candidates = linkedSetOf<String>()
        val language = locale.language
        val country = locale.country
        val script = locale.script
        // For Chinese, a script tag comes first: zh-Hant for the Hant script or the TW, HK and MO
        // regions, and zh-Hans otherwise. For example, zh-TW gives zh-Hant, zh-TW, zh, en,
        // zh-Hans, because the second zh-TW is dropped as a duplicate.
        if (language == "zh") {
            when {
                script.equals("Hant", ignoreCase = true) -> addCandidate(candidates, "zh-Hant")
                country in setOf("TW", "HK", "MO") -> addCandidate(candidates, "zh-Hant")
                else -> addCandidate(candidates, "zh-Hans")
            }
        }
        addCandidate(candidates, locale.toLanguageTag())
        if (language.isNotBlank() && country.isNotBlank()) {
            addCandidate(candidates, "$language-$country")
        }
        addCandidate(candidates, language)
        // en and then zh-Hans close the list, unless they were already added earlier.
        addCandidate(candidates, "en")
        addCandidate(candidates, "zh-Hans")
        return candidates.toList()
    }

    private fun addCandidate(candidates: LinkedHashSet<String>, value: String?) {
        // Values are trimmed, and null or empty values are skipped.
        value?.trim()?.takeIf { it.isNotEmpty() }?.let { candidates.add(it) }
    }
}
