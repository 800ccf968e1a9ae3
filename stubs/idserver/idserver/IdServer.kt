// Replacement for the customer id server behind POST /event, which can't be had here. It serves
// 127.0.0.1 at a free port, reads the JSON that RequestId carries and answers the JSON that
// ResponseId and Data read. Tokens are linked to device uids in memory while it runs.
package idserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class IdServer {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val deviceUidByToken = ConcurrentHashMap<String, String>()
    private val gson = Gson()

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/event") { exchange -> handle(exchange) }
    }

    fun start(): IdServer {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") {
            exchange.sendResponseHeaders(405, -1)
            exchange.close()
            return
        }
        val request = gson.fromJson(InputStreamReader(exchange.requestBody, Charsets.UTF_8), JsonObject::class.java)
        val body = gson.toJson(answer(request)).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    @Synchronized
    private fun answer(request: JsonObject?): Map<String, Any?> {
        val type = request?.get("type")?.takeUnless { it.isJsonNull }?.asString
        if (type != "in.device_identification") {
            return mapOf("rc" to 1, "message" to "unknown type: $type")
        }
        val tokens = request.getAsJsonArray("tokens")?.map { if (it.isJsonNull) "" else it.asString }.orEmpty()
        val (validTokens, invalidTokens) = tokens.partition { it.isNotBlank() }
        val desiredUid = request.get("desired_uid")?.takeUnless { it.isJsonNull }?.asString
        val deviceUid = validTokens.firstNotNullOfOrNull { deviceUidByToken[it] }
            ?: desiredUid?.takeIf { it.isNotBlank() }
            ?: return mapOf("rc" to 2, "message" to "no known token and no desired_uid",
                "data" to mapOf("invalid_tokens" to invalidTokens))
        validTokens.forEach { deviceUidByToken[it] = deviceUid }
        return mapOf("rc" to 0, "message" to "ok",
            "data" to mapOf("device_uid" to deviceUid, "type" to type, "invalid_tokens" to invalidTokens))
    }
}
