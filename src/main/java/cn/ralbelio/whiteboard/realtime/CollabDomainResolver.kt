/*
 * Picks the collaboration server addresses by region: a locale whose country is CN selects the
 * mainland string resources, and every other locale selects the global ones. The WebSocket URL
 * feeds the host and guide-URL helpers, while the syncing URL is read on its own.
 */
package cn.ralbelio.whiteboard.realtime

import android.content.Context
import cn.ralbelio.whiteboard.R
import java.util.Locale

object CollabDomainResolver {
    private const val GLOBAL_ROOT = "collab-global.example"
    private const val MAINLAND_ROOT = "collab-mainland.example"

    private fun rootDomain(locale: Locale = Locale.getDefault()): String {
        // The country code is uppercased with Locale.US so the check does not depend on the
        // default locale's case rules. An empty country goes to the global root.
        return if (locale.country.uppercase(Locale.US) == "CN") {
            MAINLAND_ROOT
        } else {
            GLOBAL_ROOT
        }
    }

    /**
     * The WebSocket base URL is a setting: R.string.collab_realtime_url(_mainland), which defaults
     * to "wss://realtime.<root>".
     */
    fun websocketUrl(context: Context, locale: Locale = Locale.getDefault()): String {
        val resId = if (rootDomain(locale) == MAINLAND_ROOT) {
            R.string.collab_realtime_url_mainland
        } else {
            R.string.collab_realtime_url
        }
        return context.getString(resId).trimEnd('/')
    }

    fun websocketHost(context: Context, locale: Locale = Locale.getDefault()): String {
        return websocketUrl(context, locale).substringAfter("://")
    }

    fun collaborationGuideUrl(context: Context, locale: Locale = Locale.getDefault()): String {
        return "https://${websocketHost(context, locale)}"
    }

    /**
     * The object store base URL is a setting: R.string.collab_syncing_url(_mainland), which
     * defaults to "https://syncing.<root>".
     */
    fun syncingBaseUrl(context: Context, locale: Locale = Locale.getDefault()): String {
        val resId = if (rootDomain(locale) == MAINLAND_ROOT) {
            R.string.collab_syncing_url_mainland
        } else {
            R.string.collab_syncing_url
        }
        return context.getString(resId)
    }
}
