/*
 * Gson model of remote configuration: a version number plus trace and document library lists.
 */
package cn.ralbelio.whiteboard.ui.resourcebrowser

import com.google.gson.annotations.SerializedName

/**
 * Alternate keys accept capitalised and variant plural spellings, and "version" for the version;
 * absent fields stay null.
 */
data class RemoteConfiguration(
    @SerializedName(value = "configurationVersion", alternate = ["ConfigurationVersion", "version"])
    val configurationVersion: Int? = null,
    @SerializedName(value = "traceLibrarys", alternate = ["traceLibraries", "TraceLibrarys", "TraceLibraries"])
    val traceLibraries: List<RemoteLibrary>? = null,
    @SerializedName(value = "documentLibraries", alternate = ["documentLibrarys", "DocumentLibraries", "DocumentLibrarys"])
    val documentLibraries: List<RemoteLibrary>? = null
)
