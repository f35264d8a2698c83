// Shared by the stand-in servers: an HttpServer on 127.0.0.1 at a free port whose routes get the
// request's query or form fields.
package server

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

class Answer(val status: Int, val body: ByteArray)

fun json(status: Int, body: JSONObject) = Answer(status, body.toString().toByteArray())

/** Starts a server with these routes and returns its address. */
fun serve(routes: Map<String, (Map<String, String>) -> Answer>): String {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    for ((path, route) in routes) {
        server.createContext(path) { ex ->
            val raw = ex.requestURI.rawQuery ?: ex.requestBody.readBytes().decodeToString()
            val fields = raw.split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val answer = route(fields)
            ex.sendResponseHeaders(answer.status, answer.body.size.toLong())
            ex.responseBody.use { it.write(answer.body) }
        }
    }
    server.start()
    return "http://127.0.0.1:${server.address.port}"
}
