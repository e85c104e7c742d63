// Stand-in for the POS backend (https://backend.example/), which can't be had here: a small HTTPS
// server on loopback port 443 for the tests and the start. GET / serves a page whose style.css
// link carries the web UI's version; POST /api/auth/login signs in the one account it was started
// with and issues a new random token; GET /api/auth/me accepts a token that it issued. Its
// certificate is the one that javax.net.ssl.keyStore names (see pom.xml and build-resources.sh).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import org.json.JSONObject

class BackendStub(private val identifier: String, private val password: String) : AutoCloseable {
    /** The web UI's version, as the page's style.css?v= carries it. */
    @Volatile var version = "1"
    val logins = AtomicInteger()
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
        start()
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            ex.requestMethod == "GET" && path == "/" -> send(ex, 200, "text/html",
                "<!doctype html><html><head><link rel=\"stylesheet\" href=\"style.css?v=$version\"></head><body></body></html>")
            ex.requestMethod == "POST" && path == "/api/auth/login" -> {
                logins.incrementAndGet()
                val body = try { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) } catch (_: Exception) { JSONObject() }
                if (body.optString("identifier") == identifier && body.optString("password") == password) {
                    val token = UUID.randomUUID().toString()
                    tokens.add(token)
                    send(ex, 200, "application/json", JSONObject().put("access_token", token).toString())
                } else send(ex, 401, "application/json", JSONObject().put("message", "Login gagal").toString())
            }
            ex.requestMethod == "GET" && path == "/api/auth/me" -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if (token != null && token in tokens) send(ex, 200, "application/json", JSONObject().put("identifier", identifier).toString())
                else send(ex, 401, "application/json", JSONObject().put("message", "Unauthenticated").toString())
            }
            else -> send(ex, 404, "text/plain", "not found")
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
