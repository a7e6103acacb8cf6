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
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import tools.jackson.databind.JsonNode

/** The jobs, run through the routes of the app as the start wires it, on the example folder. */
class AppTest {
    private val dir: Path = createTempDirectory("supercanvas")
    private var llm: ReplayLlmServer? = null
    private var app: SupercanvasServer.App? = null
    private var base = ""
    private val http = HttpClient.newHttpClient()

    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    private fun start(vararg replies: String) {
        Path.of("example/project").copyToRecursively(dir.resolve("project"), followLinks = false, overwrite = true)
        val settings = SupercanvasServer.Settings(
            folder = dir.resolve("project"),
            index = Path.of("example/index.json"),
            database = dir.resolve("test.db"),
            llm = if (replies.isEmpty()) null else {
                llm = ReplayLlmServer(replies.map { Json.mapper.readTree(it) }, 0)
                LlmClient.Settings("http://127.0.0.1:${llm!!.port}/v1", "replay", "")
            },
        )
        app = SupercanvasServer.App(settings)
        base = "http://127.0.0.1:${SupercanvasServer.serve(app!!, 0).address.port}/api/supercanvas/"
    }

    @AfterEach
    fun stop() {
        app?.close()
        llm?.close()
    }

    private fun call(method: String, path: String, body: Any? = null): Pair<Int, String> {
        val request = HttpRequest.newBuilder(URI.create(base + path))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it as? String ?: Json.write(it)) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to response.body()
    }

    private fun json(method: String, path: String, body: Any? = null, status: Int = 200): JsonNode {
        val (code, text) = call(method, path, body)
        assertEquals(status, code, text)
        return Json.mapper.readTree(text)
    }

    private fun events(path: String, body: Any): List<JsonNode> =
        call("POST", path, body).second.lines().filter { it.isNotBlank() }.map { Json.mapper.readTree(it) }

    @Test
    fun `layouts, boards and AI answers as a new user starts`() {
        start()
        assertEquals(10, json("GET", "layouts").size())
        assertEquals(0, json("GET", "boards").size())
        val refused = events("compose", mapOf("question" to "how are orders placed")).single()
        assertEquals(409, refused.path("status").asInt())
        assertTrue(refused.path("message").asString().startsWith("Turn on AI"))
        assertEquals("explain", json("POST", "intent", mapOf("message" to "explain orders")).path("kind").asString())
        assertEquals(400, call("POST", "intent", "{not json").first)
    }

    @Test
    fun `explain without AI gives frames citing the files, and a frame plays as a scene`() {
        start()
        val board = events("explain", mapOf("question" to "how is an order placed", "useAi" to false)).last().path("board")
        val activity = board.path("frames").first { it.path("kind").asString() == "activity" }
        val source = activity.path("items").first().path("source")
        val lines = Files.readAllLines(dir.resolve("project").resolve(source.path("file").asString()))
        assertTrue(source.path("startLine").asInt() in 1..lines.size)
        val scene = json("POST", "board-scene", mapOf("board" to board, "frame" to "activity"))
        assertEquals(activity.path("items").size(), scene.path("blocks").size())
        assertEquals(404, call("POST", "board-scene", mapOf("board" to board, "frame" to "infrastructure")).first)
    }

    @Test
    fun `suggest offers the database view only where sql files exist`() {
        start()
        val suggestion = json("GET", "suggest?q=order")
        assertEquals(listOf("src/orders"), suggestion.path("folders").toList().map { it.asString() })
        assertEquals(listOf("activity", "classes", "database"), suggestion.path("kinds").toList().map { it.asString() })
    }

    @Test
    fun `compose reads the code with a tool and lands a checked draft`() {
        start(*Json.mapper.readTree(Path.of("example/replies.json").toFile()).drop(1).map { Json.write(it) }.toTypedArray())
        val events = events("compose", mapOf("question" to "how are orders placed"))
        assertTrue(events.any { it.path("step").path("title").asString() == "Reading the code" }, events.toString())
        val draft = events.last { it.path("type").asString() == "draft" }.path("draft")
        assertEquals("Placing an order", draft.path("title").asString())
    }

    @Test
    fun `a board from each template opens and saves, and a stale save is refused`() {
        start()
        for (template in json("GET", "templates")) {
            val board = json("POST", "boards", mapOf("template" to template.path("id").asString()))
            val id = board.path("id").asString()
            json("PUT", "boards/$id", mapOf("version" to 1, "title" to "Renamed"))
            assertEquals(409, call("PUT", "boards/$id", mapOf("version" to 1, "title" to "Again")).first)
        }
        assertEquals(2, json("GET", "boards").size())
    }

    @Test
    fun `a canvas plays as a scene and the scene draws back as a valid board`() {
        start()
        val nodes = listOf("a", "b", "c").mapIndexed { i, id ->
            mapOf("id" to id, "type" to "part", "x" to i * 300, "y" to 0, "width" to 260, "height" to 96, "text" to "Part $id")
        }
        val edges = listOf(mapOf("id" to "e1", "from" to "a", "to" to "b"), mapOf("id" to "e2", "from" to "b", "to" to "c"))
        val canvas = mapOf("title" to "Three", "document" to mapOf("nodes" to nodes, "edges" to edges))
        val scene = json("POST", "canvas-scene", canvas)
        assertEquals(3, scene.path("blocks").size())
        val script = json("POST", "canvas-script", canvas)
        val document = json("POST", "scene-board", mapOf("script" to script))
        assertEquals(3, document.path("nodes").size())
        assertEquals(400, call("POST", "scene-board", "{}").first)
    }

    @Test
    fun `a chat is created and a stale save is refused`() {
        start()
        val chat = json("POST", "chats", mapOf("title" to "How are orders placed?"))
        val id = chat.path("id").asString()
        json("PUT", "chats/$id", mapOf("version" to 1, "entries" to emptyList<Any>()))
        assertEquals(409, call("PUT", "chats/$id", mapOf("version" to 1, "entries" to emptyList<Any>())).first)
        assertEquals(400, call("POST", "chats", mapOf("title" to "  ")).first)
    }

    @Test
    fun `a page is saved, undone and deleted`() {
        start()
        val page = kotlinx.coroutines.runBlocking {
            app!!.pages.createPage(app!!.index.status().root, com.altatix.supercanvas.chat.PageMade("<p>one</p>", "One"), "One", "test")
        }
        json("PUT", "pages/${page.id}", mapOf("version" to 1, "html" to "<p>two</p>"))
        val undone = json("POST", "pages/${page.id}/undo?version=2")
        assertEquals("<p>one</p>", undone.path("html").asString())
        json("DELETE", "pages/${page.id}")
        assertEquals(404, call("DELETE", "pages/${page.id}").first)
    }
}
