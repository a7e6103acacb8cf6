/*
 * Starts the app. Settings come from command-line pairs and an optional properties file, App
 * builds the services once in dependency order, and serve binds the JDK HTTP server to the
 * loopback address. Every request under /api/supercanvas/ goes to handle. handle splits the path
 * into segments, matches method and segments against a fixed route table, and answers either with
 * one JSON body or with a stream of newline-separated JSON events. Errors thrown while handling
 * become a JSON error object with a status code, and the exchange is closed in every case.
 */
package app.board

import com.altatix.client.Json
import com.altatix.client.LocalCodeIndex
import com.altatix.sqlite.SqliteDatabase
import com.altatix.supercanvas.board.BoardRequest
import com.altatix.supercanvas.canvas.model.CanvasAssetUpload
import com.altatix.supercanvas.canvas.model.CanvasCreate
import com.altatix.supercanvas.canvas.model.CanvasSave
import com.altatix.supercanvas.chat.model.ChatBoard
import com.altatix.supercanvas.chat.model.ChatCreate
import com.altatix.supercanvas.chat.model.ChatRun
import com.altatix.supercanvas.chat.model.ChatSave
import com.altatix.supercanvas.compose.ComposeRequest
import com.altatix.supercanvas.compose.ReviseRequest
import com.altatix.supercanvas.intent.IntentRequest
import com.altatix.supercanvas.page.model.PageChange
import com.altatix.supercanvas.page.model.PageSave
import com.altatix.supercanvas.scene.BoardSceneRequest
import com.altatix.supercanvas.scene.CanvasSceneRequest
import com.altatix.supercanvas.scene.SceneBoardRequest
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import tools.jackson.core.JacksonException

/**
 * The start: reads the settings, creates the app's classes once and serves them under
 * /api/supercanvas/ with the JDK's HTTP server.
 */
object SupercanvasServer {

    /**
     * These defaults hold for anything not set: port 8080, the current folder, no index file,
     * supercanvas.db, and no LLM settings.
     */
    data class Settings(
        val port: Int = 8080,
        val folder: Path = Path.of("."),
        val index: Path? = null,
        val database: Path = Path.of("supercanvas.db"),
        val llm: LlmClient.Settings? = null,
    ) {
        companion object {
            /** From `key=value` arguments, and from a properties file named by `config=`. */
            fun from(args: Array<String>): Settings {
                // File values are loaded first and argument pairs are written over them, so
                // "config=app.properties port=9000" serves on 9000 whatever the file says.
                val values = Properties()
                val pairs = args.map { it.split("=", limit = 2) }
                pairs.firstOrNull { it[0] == "config" }?.let { (_, file) ->
                    Files.newBufferedReader(Path.of(file)).use(values::load)
                }
                // Only arguments holding "=" are copied, and a value keeps any further "=" because
                // the split stops at the first.
                pairs.filter { it.size == 2 }.forEach { (key, value) -> values[key] = value }
                // Blank or whitespace-only values count as unset, so the default applies.
                fun get(key: String): String? = values.getProperty(key)?.trim()?.ifEmpty { null }
                // LLM settings exist only when llm.url is set; the model then defaults to
                // "default" and the key to an empty string.
                return Settings(
                    port = get("port")?.toInt() ?: 8080,
                    folder = Path.of(get("folder") ?: "."),
                    index = get("index")?.let(Path::of),
                    database = Path.of(get("database") ?: "supercanvas.db"),
                    llm = get("llm.url")?.let { LlmClient.Settings(it, get("llm.model") ?: "default", get("llm.key").orEmpty()) },
                )
            }
        }
    }

    /** The app's classes, created once. */
    class App(settings: Settings) : AutoCloseable {
        /**
         * This one LocalCodeIndex is passed in several roles to the toolset and the manager, and
         * every store below writes through the one database.
         */
        val index = LocalCodeIndex(settings.folder, settings.index)
        val database = SqliteDatabase(settings.database, CanvasSchema.schema)
        val llm = LlmClient(settings.llm)
        val tasks = ProgressTracker()
        val boards = BoardStore(database)
        /**
         * A lambda rather than a value, so each use reads the index's current root.
         */
        private val workspace = { index.status().root }
        val canvas = CanvasBoardApi(boards, workspace)
        val chats = BoardChatService.create(database, canvas, workspace)
        private val toolset = DiagramToolset(index, index, boards, { SkillRegistry }, index::readActivity)
        val pageAgent = PageAgent(llm, toolset)
        val pages = PageService(PageRepository(database), workspace, assistant = pageAgent)
        val manager = SupercanvasManager(
            index, index::readActivity, index, index, index, llm, tasks, boards, { SkillRegistry }, pageAgent, index::lookupEvidence,
        )
        val sceneAgent = SceneAgent(llm, toolset)
        /**
         * ChatRunner is built last because it takes the chat service, manager, scene agent,
         * tracker and pages.
         */
        val runner = ChatRunner(chats, manager, sceneAgent, tasks, pages)

        /**
         * The runner is closed before the database, so the database is still open while the runner
         * shuts down.
         */
        override fun close() {
            runner.close()
            database.close()
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val settings = Settings.from(args)
        val server = serve(App(settings), settings.port)
        // The printed port comes from the bound address, which matters when port 0 asked for any
        // free port.
        println("Supercanvas serving ${settings.folder.toAbsolutePath().normalize()} at http://127.0.0.1:${server.address.port}/api/supercanvas/")
    }

    /** Serves [app]'s routes on [port] of this machine (0 for any free port). */
    fun serve(app: App, port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        // A cached pool lets a long-running stream keep its thread while other requests get new
        // ones.
        server.executor = Executors.newCachedThreadPool()
        // One context catches every path under the prefix, and the routing itself happens in
        // handle.
        server.createContext("/api/supercanvas/") { exchange -> handle(app, exchange) }
        server.start()
        return server
    }

    private class Call(val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        /**
         * For example, /api/supercanvas/boards/b1/assets becomes [boards, b1, assets]; trimming
         * slashes makes a trailing slash harmless.
         */
        val parts: List<String> = exchange.requestURI.path.removePrefix("/api/supercanvas/").trim('/').split('/')
        /**
         * Parameters without "=" are dropped and values are URL-decoded, so q=a%20b gives q → "a
         * b"; a repeated key keeps its last value.
         */
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

        /**
         * Reads the request body as JSON into T; reified so that each route can name its body type
         * inline.
         */
        inline fun <reified T> body(): T = Json.mapper.readValue(exchange.requestBody, T::class.java)

        fun route(method: String, vararg pattern: String): Boolean =
            this.method == method && parts.size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == parts[it] }
    }

    /**
     * runBlocking lets the suspending service calls run on the server's worker thread, which waits
     * until the response is written.
     */
    private fun handle(app: App, exchange: HttpExchange) = runBlocking {
        val call = Call(exchange)
        // The second segment is the id for every route that has one; for shorter paths it is empty
        // and unused.
        val id = call.parts.getOrNull(1).orEmpty()
        try {
            with(call) {
                // Routes are tried top to bottom, and the first match handles the call.
                when {
                    route("POST", "explain") -> stream(exchange, app.manager.explainStream(body<BoardRequest>()))
                    route("POST", "compose") -> stream(exchange, app.manager.compose(body<ComposeRequest>(), null))
                    route("POST", "revise") -> stream(exchange, app.manager.revise(body<ReviseRequest>()))
                    route("POST", "intent") -> json(exchange, app.manager.parseIntent(body<IntentRequest>()))
                    route("GET", "layouts") -> json(exchange, app.manager.layoutOptions())
                    route("GET", "suggest") -> json(exchange, app.manager.suggest(query["q"].orEmpty()))
                    route("POST", "board-scene") -> json(exchange, app.manager.buildScene(body<BoardSceneRequest>()))
                    route("POST", "canvas-scene") -> body<CanvasSceneRequest>().let { json(exchange, SceneBuilder.buildScene(it.title, it.document)) }
                    route("POST", "canvas-script") -> body<CanvasSceneRequest>().let { json(exchange, SceneBuilder.buildScript(it.title, it.document)) }
                    // BoardLoader runs inside this request's coroutine scope.
                    route("POST", "scene-board") -> json(exchange, BoardLoader(body<SceneBoardRequest>()).runSuspend(this@runBlocking))
                    route("GET", "templates") -> json(exchange, app.canvas.templates())
                    route("GET", "boards") -> json(exchange, app.canvas.listBoards())
                    route("POST", "boards") -> json(exchange, app.canvas.createBoard(app.index.status().root, body<CanvasCreate>()))
                    route("GET", "boards", "*") -> json(exchange, app.canvas.openBoard(id))
                    route("PUT", "boards", "*") -> json(exchange, app.canvas.saveBoard(id, body<CanvasSave>()))
                    // Deletes first and replies with the id only once the deletion has returned
                    // without throwing.
                    route("DELETE", "boards", "*") -> app.canvas.deleteBoard(id).also { json(exchange, mapOf("deleted" to id)) }
                    // Opens the board first, so an unknown id fails before the upload body is
                    // read, then uploads under the id the opened board reports.
                    route("POST", "boards", "*", "assets") -> app.canvas.openBoard(id).let { json(exchange, app.canvas.uploadAsset(it.id, body<CanvasAssetUpload>())) }
                    // Assets are sent as raw bytes with their stored media type, not as JSON.
                    route("GET", "assets", "*") -> app.canvas.loadAsset(id).let { send(exchange, 200, it.mediaType, it.bytes) }
                    route("GET", "chats") -> json(exchange, app.chats.listChats())
                    route("POST", "chats") -> json(exchange, app.chats.createChat(body<ChatCreate>()))
                    route("GET", "chats", "*") -> json(exchange, app.chats.getChat(id))
                    route("PUT", "chats", "*") -> json(exchange, app.chats.saveChat(id, body<ChatSave>()))
                    route("DELETE", "chats", "*") -> app.runner.deleteChat(id).also { json(exchange, mapOf("deleted" to id)) }
                    route("POST", "chats", "*", "pictures") -> json(exchange, app.chats.addPicture(id, body<CanvasAssetUpload>()))
                    route("POST", "chats", "*", "boards") -> json(exchange, app.chats.saveBoardResult(id, body<ChatBoard>()))
                    // getChat runs first and its result is discarded; the events stream opens only
                    // after it returns.
                    route("GET", "chats", "*", "events") -> app.chats.getChat(id).let { stream(exchange, app.chats.observeChat(id)) }
                    route("POST", "chats", "*", "run") -> json(exchange, app.runner.start(id, body<ChatRun>()))
                    route("POST", "chats", "*", "stop") -> json(exchange, app.runner.stop(id))
                    route("GET", "pages") -> json(exchange, app.pages.listPages())
                    route("GET", "pages", "*") -> json(exchange, app.pages.openPage(id))
                    route("PUT", "pages", "*") -> json(exchange, app.pages.savePage(id, body<PageSave>()))
                    route("DELETE", "pages", "*") -> app.pages.removePage(id).also { json(exchange, mapOf("deleted" to id)) }
                    // A missing or non-numeric version query is passed as -1.
                    route("POST", "pages", "*", "undo") -> json(exchange, app.pages.undoPage(id, query["version"]?.toLongOrNull() ?: -1))
                    route("POST", "pages", "*", "change") -> stream(exchange, app.pages.streamChanges(id, body<PageChange>()))
                    else -> throw ApiException(404, "There is no ${call.method} /api/supercanvas/${call.parts.joinToString("/")}.")
                }
            }
        } catch (error: ApiException) {
            // ApiException carries its own status code, such as 404 for an unknown route.
            json(exchange, mapOf("error" to error.message), error.statusCode)
        } catch (error: JacksonException) {
            // Jackson failures become 400 with the parser's own message; this catch sits before
            // the general one, which would otherwise take them.
            json(exchange, mapOf("error" to "The request is not readable JSON of the right form: ${error.originalMessage}"), 400)
        } catch (error: Exception) {
            // Any other exception becomes 500, with a fallback message when it has none.
            json(exchange, mapOf("error" to (error.message ?: "Something went wrong.")), 500)
        } finally {
            // Closing the exchange ends the response, including a stream, whatever happened above.
            exchange.close()
        }
    }

    /**
     * Serializes the value and sends it with its exact byte length; the status defaults to 200.
     */
    private fun json(exchange: HttpExchange, value: Any?, status: Int = 200) =
        send(exchange, status, "application/json", Json.write(value).toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        // The header must be set before sendResponseHeaders, after which headers can no longer
        // change.
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** One event a line, each written and flushed as it comes. */
    private suspend fun <T> stream(exchange: HttpExchange, events: Flow<T>) {
        exchange.responseHeaders.set("Content-Type", "application/x-ndjson")
        // A length of 0 tells the JDK server the length is unknown, so the body is sent chunked
        // and can grow event by event.
        exchange.sendResponseHeaders(200, 0)
        val out: OutputStream = exchange.responseBody
        events.collect { event ->
            out.write((Json.write(event) + "\n").toByteArray())
            // Flushing after each event lets the client see it at once rather than when the buffer
            // fills.
            out.flush()
        }
    }
}
