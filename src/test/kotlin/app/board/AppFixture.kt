/*
 * Gives tests a running app. start copies the example project and index into a fresh temporary
 * folder, optionally starts a replaying LLM server fed the given replies, builds the App as the
 * server does, and serves it on a free port. The helpers then send HTTP calls to that server and
 * decode the JSON, or the newline-separated events, that come back. stop tears everything down
 * after each test.
 */
package app.board

import com.altatix.client.Json
import com.altatix.llm.ReplayLlmServer
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.copyToRecursively
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import tools.jackson.databind.JsonNode

/** Starts the app as the start wires it, on a copy of the example folder, and calls its routes. */
abstract class AppFixture {
    /**
     * Each fixture instance gets its own temporary folder, holding the project copy, the index and
     * the database.
     */
    protected val dir: Path = createTempDirectory("supercanvas")
    private var llm: ReplayLlmServer? = null
    protected lateinit var app: SupercanvasServer.App
    private var base = ""
    private var server: com.sun.net.httpserver.HttpServer? = null
    private val http = HttpClient.newHttpClient()

    /** Each reply is a JSON object of the replies file; none leaves AI off. */
    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    protected fun start(vararg replies: String, index: String? = null) {
        Path.of("example/project").copyToRecursively(dir.resolve("project"), followLinks = false, overwrite = true)
        val indexFile = dir.resolve("index.json")
        // A given index text replaces the example index, so a test can shape what the app sees as
        // indexed.
        if (index != null) Files.writeString(indexFile, index) else Files.copy(Path.of("example/index.json"), indexFile)
        val settings = SupercanvasServer.Settings(
            folder = dir.resolve("project"),
            index = indexFile,
            database = dir.resolve("test.db"),
            llm = if (replies.isEmpty()) null else {
                llm = ReplayLlmServer(replies.map { Json.mapper.readTree(it) }, 0)
                // The client is pointed at the /v1 path on whatever port the replay server
                // reports.
                LlmClient.Settings("http://127.0.0.1:${llm!!.port}/v1", "replay", "")
            },
        )
        app = SupercanvasServer.App(settings)
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = SupercanvasServer.serve(app, 0)
        base = "http://127.0.0.1:${server!!.address.port}/api/supercanvas/"
    }

    @AfterEach
    fun stop() {
        // Stops the server before closing the app and its database; app is uninitialized when
        // start was never called or failed before building it.
        server?.stop(0)
        if (::app.isInitialized) app.close()
        llm?.close()
    }

    /**
     * A String body is sent unchanged, any other value as JSON, and null as no body.
     */
    private fun request(method: String, path: String, body: Any?): HttpRequest =
        HttpRequest.newBuilder(URI.create(base + path))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it as? String ?: Json.write(it)) } ?: HttpRequest.BodyPublishers.noBody())
            .build()

    protected fun call(method: String, path: String, body: Any? = null): Pair<Int, String> =
        http.send(request(method, path, body), HttpResponse.BodyHandlers.ofString()).let { it.statusCode() to it.body() }

    protected fun bytes(path: String): ByteArray = http.send(request("GET", path, null), HttpResponse.BodyHandlers.ofByteArray()).body()

    /**
     * Fails the test, showing the response body, when the status differs from the expected one;
     * otherwise parses the body.
     */
    protected fun json(method: String, path: String, body: Any? = null, status: Int = 200): JsonNode {
        val (code, text) = call(method, path, body)
        assertEquals(status, code, text)
        return Json.mapper.readTree(text)
    }

    /**
     * Splits the streamed reply into lines, skips blank ones, and parses each line as one event.
     */
    protected fun events(path: String, body: Any): List<JsonNode> =
        call("POST", path, body).second.lines().filter { it.isNotBlank() }.map { Json.mapper.readTree(it) }

    /** The chat once its turn has settled, read from its events stream. */
    protected fun settled(chat: String): JsonNode =
        http.send(request("GET", "chats/$chat/events", null), HttpResponse.BodyHandlers.ofLines()).body().use { lines ->
            lines.map { Json.mapper.readTree(it) }.filter { it.path("state").asString() != "working" }.findFirst().get()
        }

    /**
     * Writes one reply entry as JSON, with the word under "when" and the text under "text".
     */
    protected fun reply(text: String, word: String): String = Json.write(mapOf("when" to word, "text" to text))

    /**
     * Writes one reply entry naming a tool and its arguments, with the word under "when".
     */
    protected fun tool(name: String, word: String, arguments: Map<String, Any>): String =
        Json.write(mapOf("when" to word, "tool" to name, "arguments" to arguments))
}
