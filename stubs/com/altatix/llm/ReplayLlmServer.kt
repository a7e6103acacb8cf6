// Stand-in for the LLM server: a small OpenAI-compatible chat-completions endpoint on 127.0.0.1
// that answers each request with the next matching reply from a replies file. It computes nothing
// about the question itself.
//
// The replies file is a JSON array; each reply is text, or a tool call with its arguments, and may
// name a word the request must contain to take it, and a number of seconds to hold it back (to
// try stopping a turn while the model is thinking):
//   [{"when": "Classify", "text": "{\"intent\":\"explain\"}"},
//    {"tool": "read_code", "arguments": {"path": "src/App.kt"}, "hold": 5},
//    {"text": "{\"layout\":\"flowchart\", ...}"}]
package com.altatix.llm

import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.concurrent.Executors
import tools.jackson.databind.JsonNode

class ReplayLlmServer(private val replies: List<JsonNode>, port: Int) : AutoCloseable {

    private val used = BooleanArray(replies.size)
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readAllBytes().toString(Charsets.UTF_8)
            val reply = if (exchange.requestURI.path.endsWith("/chat/completions")) take(body) else null
            reply?.path("hold")?.asLong(0)?.takeIf { it > 0 }?.let { Thread.sleep(it * 1000) }
            val (status, answer) = if (reply == null) 500 to Json.write(mapOf("error" to mapOf("message" to "No reply left in the replies file for this request.")))
            else 200 to Json.write(completion(reply))
            val bytes = answer.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** The first reply not yet given whose word, if it names one, the request contains. */
    @Synchronized
    private fun take(body: String): JsonNode? {
        val index = replies.indices.firstOrNull { i ->
            !used[i] && replies[i].path("when").asString("").let { it.isEmpty() || body.contains(it) }
        } ?: return null
        used[index] = true
        return replies[index]
    }

    private fun completion(reply: JsonNode): Map<String, Any?> {
        val tool = reply.path("tool").asString("")
        val message = if (tool.isEmpty()) {
            mapOf("role" to "assistant", "content" to reply.path("text").asString(""))
        } else {
            val call = mapOf("name" to tool, "arguments" to Json.write(reply.path("arguments")))
            mapOf("role" to "assistant", "content" to null, "tool_calls" to listOf(mapOf("id" to "call-${System.nanoTime()}", "type" to "function", "function" to call)))
        }
        return mapOf(
            "id" to "replay", "object" to "chat.completion", "created" to 0, "model" to "replay",
            "choices" to listOf(mapOf("index" to 0, "message" to message, "finish_reason" to if (tool.isEmpty()) "stop" else "tool_calls")),
            "usage" to mapOf("prompt_tokens" to 0, "completion_tokens" to 0, "total_tokens" to 0),
        )
    }

    override fun close() = server.stop(0)

    companion object {
        fun fromFile(file: Path, port: Int): ReplayLlmServer = ReplayLlmServer(Json.mapper.readTree(file.toFile()).toList(), port)

        /** Starts on the port given (0 for any free one) with the replies file given. */
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.isNotEmpty()) { "Usage: ReplayLlmServer <replies.json> [port]" }
            val server = fromFile(Path.of(args[0]), args.getOrNull(1)?.toInt() ?: 8089)
            println("LLM stand-in answering at http://127.0.0.1:${server.port}/v1")
        }
    }
}
