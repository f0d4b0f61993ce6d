/*
 * Every request is parsed and recorded before it is answered, and the answer text is itself JSON,
 * placed as the first part of the first candidate.
 */
package io.dalnero.zap.stubs

// Stands in for the generative-model HTTP service: a local server on 127.0.0.1 (ephemeral port)
// that takes a generateContent request and answers with JSON worked out from the prompt it got:
// for a chat, the summary is the lines marked "new"; for a day, each chat's last line. A test
// can make it answer an HTTP error instead.

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class ModelServerStandIn : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The base URL to give the app. */
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/v1"

    /** Every request received: its path with query, and its JSON body. */
    val requests = mutableListOf<Pair<String, JSONObject>>()

    /** When set, answer this HTTP status with [errorBody] instead. */
    @Volatile var errorCode: Int? = null
    @Volatile var errorBody = ""

    init {
        // Answers any path without checking for an API key, unlike the real service, which turns
        // away requests that carry none.
        server.createContext("/") { exchange ->
            val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
            synchronized(requests) { requests += exchange.requestURI.toString() to body }
            val code = errorCode
            val out = if (code != null) errorBody else {
                val prompt = body.getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
                    .getJSONObject(0).getString("text")
                JSONObject().put("candidates", JSONArray().put(JSONObject().put("content",
                    JSONObject().put("role", "model").put("parts",
                        JSONArray().put(JSONObject().put("text", answer(prompt).toString())))))).toString()
            }
            val bytes = out.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code ?: 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
    }

    /** A chat prompt lists "MESSAGES"; a day prompt lists chats as "C1: title". */
    private fun answer(prompt: String): JSONObject {
        val lines = prompt.lines()
        if (lines.any { it.startsWith("MESSAGES") }) {
            // "new 2026-12-15 10:00 Bruno: text" gives "Bruno: text".
            val fresh = lines.filter { it.startsWith("new ") }.map { it.removePrefix("new ").drop(17) }
            return JSONObject().put("summary", fresh.joinToString(" ")).put("replies", JSONArray())
                .put("event", JSONObject.NULL).put("places", JSONArray()).put("task", JSONObject.NULL)
        }
        val items = JSONArray()
        var chat: String? = null
        var last: String? = null
        fun close() { if (chat != null && last != null) items.put(JSONObject().put("chat", chat).put("line", last)) }
        for (line in lines) {
            val label = Regex("""^(C\d+): """).find(line)
            if (label != null) { close(); chat = label.groupValues[1]; last = null }
            else if (line.startsWith("  ")) last = line.trim().drop(6)
        }
        close()
        return JSONObject().put("summary", lines.filter { it.startsWith("  ") }.joinToString(" ") { it.trim().drop(6) })
            .put("items", items)
    }

    override fun close() = server.stop(0)
}
