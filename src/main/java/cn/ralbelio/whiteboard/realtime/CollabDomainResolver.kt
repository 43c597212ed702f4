package cn.ralbelio.whiteboard.realtime

import java.util.Locale

object CollabDomainResolver {
    private const val GLOBAL_ROOT = "collab-global.example"
    private const val MAINLAND_ROOT = "collab-mainland.example"

    private fun rootDomain(locale: Locale = Locale.getDefault()): String {
        // Upper-cases with Locale.US so locale casing rules cannot break the match; only "CN"
        // selects the mainland root, and an empty country goes global.
        return if (locale.country.uppercase(Locale.US) == "CN") {
            MAINLAND_ROOT
        } else {
            GLOBAL_ROOT
        }
    }

    fun websocketHost(locale: Locale = Locale.getDefault()): String {
        // For example "realtime.collab-global.example".
        return "realtime.${rootDomain(locale)}"
    }

    fun collaborationGuideUrl(locale: Locale = Locale.getDefault()): String {
        return "https://${websocketHost(locale)}"
    }

    fun syncingBaseUrl(locale: Locale = Locale.getDefault()): String {
        return "https://syncing.${rootDomain(locale)}"
    }
}
