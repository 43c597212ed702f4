/*
 * Runs an HTTP server on loopback for one test, hands every request to one callback and always
 * closes the exchange afterwards, even when the callback throws; reply sends headers, status and a
 * text body.
 */
package cn.ralbelio.whiteboard.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A local HTTP server for one test: each request is answered by [respond]. */
class PlainServer(respond: (HttpExchange) -> Unit) {
    /**
     * Port 0 lets the system pick a free port; baseUrl reads the chosen port back once the server
     * has started.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            try {
                respond(exchange)
            } finally {
                exchange.close()
            }
        }
        start()
    }
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}

fun HttpExchange.reply(code: Int, body: String, vararg headers: Pair<String, String>) {
    headers.forEach { (name, value) -> responseHeaders.add(name, value) }
    val bytes = body.toByteArray()
    // A length of -1 tells HttpExchange that no body follows, so an empty body sends headers only.
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.write(bytes)
}
