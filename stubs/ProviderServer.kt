// Stand-in for the provider's server and panel: player_api.php answers one account (401 to others),
// unpaid until a test says otherwise; /panel answers the addresses it is given.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Starts an HttpServer on a free loopback port when built; tests read url, may change status,
 * expDate and panel between requests, then call stop.
 */
class ProviderServer(private val username: String, private val password: String) {

    var status = "Expired"
    var expDate = System.currentTimeMillis() / 1000 - 86400
    var panel = listOf<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/player_api.php") {
            val query = it.requestURI.query.orEmpty().split("&").associate { p -> p.substringBefore("=") to p.substringAfter("=") }
            if (query["username"] == username && query["password"] == password) {
                reply(it, mapOf("user_info" to mapOf("status" to status, "exp_date" to expDate)))
            } else {
                it.sendResponseHeaders(401, -1)
                it.close()
            }
        }
        server.createContext("/panel") { reply(it, panel) }
        server.start()
    }

    private fun reply(exchange: HttpExchange, body: Any) {
        val bytes = Gson().toJson(body).toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun stop() = server.stop(0)
}
