// Stands in for the Ralnoro API (https://ralnoro.api.example/, mode nudge-poll) and the update server
// (https://updates.example/version.json) on a loopback HTTP server. install() routes https URLs of
// those hosts to it and refuses every other https host. Its state lives in System properties, so
// every copy of this class (Robolectric loads test classes once per sandbox) shares one server.
package ir.ralnoro.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object StubServer {
    private const val PORT = "ralnoro.stub.port"
    private const val NUDGES = "ralnoro.stub.nudges"
    private const val VERSION = "ralnoro.stub.version"
    private val hosts = setOf("ralnoro.api.example", "updates.example")
    private val shared = System.getProperties()

    /** Nudges still to hand out, per session token the API knows. */
    @Suppress("UNCHECKED_CAST")
    val nudges = synchronized(shared) {
        shared.getOrPut(NUDGES) { ConcurrentHashMap<String, MutableList<Pair<String, String>>>() }
    } as MutableMap<String, MutableList<Pair<String, String>>>

    /** The text of version.json; null answers 404. */
    var versionJson: String?
        get() = System.getProperty(VERSION)
        set(v) { if (v == null) System.clearProperty(VERSION) else System.setProperty(VERSION, v) }

    fun install(): Unit = synchronized(shared) {
        if (System.getProperty(PORT) != null) return
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/ralnoro.api.example/") { ex ->
            val req = JSONObject(ex.requestBody.readBytes().decodeToString())
            val queue = nudges[req.optString("sessionToken")]
            val reply = when {
                ex.requestMethod != "POST" || req.optString("mode") != "nudge-poll" -> JSONObject().put("ok", false).put("error", "BAD_REQUEST")
                queue == null -> JSONObject().put("ok", false).put("error", "NOT_AUTHENTICATED")
                else -> JSONObject().put("ok", true).apply {
                    synchronized(queue) { queue.removeFirstOrNull() }?.let { (title, text) ->
                        put("nudge", JSONObject().put("title", title).put("text", text))
                    }
                }
            }
            send(ex, 200, reply.toString())
        }
        server.createContext("/updates.example/version.json") { ex ->
            versionJson.let { if (it == null) send(ex, 404, "") else send(ex, 200, it) }
        }
        server.start()
        val port = server.address.port
        val https = object : URLStreamHandler() {
            override fun openConnection(u: URL): URLConnection {
                if (u.host !in hosts) throw IOException("no network in tests: ${u.host}")
                return URL("http", "127.0.0.1", port, "/" + u.host + u.file).openConnection()
            }
        }
        URL.setURLStreamHandlerFactory { if (it == "https") https else null }
        System.setProperty(PORT, port.toString())
    }

    private fun send(ex: HttpExchange, code: Int, text: String) {
        val body = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
