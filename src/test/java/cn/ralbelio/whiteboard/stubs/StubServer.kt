/*
 * Launches a Python script as a child process on a loopback port, and builds a Context whose
 * server URLs, both http and ws, point at that port. The constructor returns only once the port
 * accepts a TCP connection; stop kills the process and waits for it to end. servedPaths asks the
 * script which paths it has served. waitUntil is the polling helper that both this class and the
 * tests use.
 */
package cn.ralbelio.whiteboard.stubs

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import cn.ralbelio.whiteboard.R
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL

/**
 * Starts stubs/server.py on 127.0.0.1 for one test: on [port], by default a free one (8765 is the
 * port the app's own settings name).
 */
class StubServer(val port: Int = ServerSocket(0).use { it.localPort }) {
    val baseUrl = "http://127.0.0.1:$port"
    private val process: Process

    init {
        // The script is looked for relative to the working directory, either in it or in its
        // parent; first throws NoSuchElementException when neither exists.
        val script = listOf(File("stubs/server.py"), File("../stubs/server.py")).first { it.exists() }
        // Output and errors of the script go to one log file per port in the temp directory.
        process = ProcessBuilder("python3", script.path, port.toString())
            .redirectErrorStream(true)
            .redirectOutput(File(System.getProperty("java.io.tmpdir"), "whiteboard-stub-$port.log"))
            .start()
        // A connect that succeeds counts as ready; the check repeats every 50 ms for up to 10 s.
        waitUntil("stub server up") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    /** Paths of the data files and images the stand-in served so far. */
    fun servedPaths(): List<String> {
        val connection = URL("$baseUrl/__test/requests").openConnection() as HttpURLConnection
        val text = connection.inputStream.bufferedReader().use { it.readText() }
        // Every quoted string that starts with a slash counts as a path: a response holding
        // "/store/a" yields /store/a.
        return Regex("\"(/[^\"]*)\"").findAll(text).map { it.groupValues[1] }.toList()
    }

    fun stop() {
        process.destroy()
        process.waitFor()
    }

    /** A context whose server settings point at this stand-in. */
    fun context(base: Context): Context = StubContext(
        base,
        mapOf(
            R.string.resource_url to baseUrl,
            R.string.collab_realtime_url to "ws://127.0.0.1:$port",
            R.string.collab_realtime_url_mainland to "ws://127.0.0.1:$port",
            R.string.collab_syncing_url to "$baseUrl/store",
            R.string.collab_syncing_url_mainland to "$baseUrl/store",
            R.string.unlock_api_url to baseUrl,
            R.string.releasecode_url to baseUrl,
        ),
    )

    // Only the ids in overrides get new strings; any other id falls back to the base resources.
    class StubContext(base: Context, private val overrides: Map<Int, String>) : ContextWrapper(base) {
        private val stubResources = object : Resources(base.resources.assets, base.resources.displayMetrics, base.resources.configuration) {
            override fun getString(id: Int): String = overrides[id] ?: super.getString(id)
        }

        override fun getResources(): Resources = stubResources

        // Returning itself keeps callers that ask for the application context on the overridden
        // strings.
        override fun getApplicationContext(): Context = this
    }
}

/**
 * The condition is checked at least once, even with a timeout of 0. It is polled every 50 ms and,
 * once the deadline has passed, the next failed check throws AssertionError.
 */
fun waitUntil(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
        Thread.sleep(50)
    }
}
