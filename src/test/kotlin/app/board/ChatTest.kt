/*
 * Tests board chats through their routes and through ChatRunner directly. It covers creating
 * chats, running turns with the board, scene and page agents, saving entries against the chat's
 * version, and stopping a turn. The scripted model answers given to start() decide what each agent
 * replies. With no answers, a turn fails with the note asking to turn AI on. Results are read from
 * the chat's last entry once settled returns it. Two tests build their own ChatRunner from the
 * app's parts, one without a page agent and one with a scene responder that never answers.
 */
package app.board

import com.altatix.client.Json
import com.altatix.supercanvas.chat.SceneAsk
import com.altatix.supercanvas.chat.SceneTold
import com.altatix.supercanvas.chat.model.ChatRun
import com.altatix.supercanvas.chat.model.ChatState
import java.util.Base64
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** J11 board chats, J12 their turns with the board, scene and page agents. */
class ChatTest : AppFixture() {
    private val draft = reply(
        Json.write(
            mapOf(
                "layout" to "flowchart", "title" to "Placing an order", "summary" to "Checks, then saves.",
                "elements" to listOf(mapOf("id" to "svc", "kind" to "step", "label" to "placeOrder", "source" to mapOf("file" to "src/orders/OrderService.kt", "line" to 4, "end" to 10))),
            ),
        ),
        "You explain code on a whiteboard",
    )
    /**
     * The scene agent's answer: two blocks, one link and one step; its script title "Placing" is
     * later read back from the landed board's story.
     */
    private val scene = reply(
        """{"title":"Placing","summary":"Saved through the repository.","script":{"title":"Placing","blocks":[{"id":"svc","title":"OrderService"},{"id":"repo","title":"OrderRepository"}],"links":[{"from":"svc","to":"repo","label":"save","id":"l1"}],"steps":[{"title":"Save","blocks":["svc","repo"]}]}}""",
        "animated scene",
    )
    /**
     * The page agent's answer; its HTML is checked through the pages route after a page turn.
     */
    private val page = reply("""{"title":"Playground","summary":"Try it.","html":"<p>Orders</p>"}""", "self-contained HTML page")

    /**
     * The title starts with "@", which the first test expects to be stripped from the stored
     * title.
     */
    private fun newChat(): String = json("POST", "chats", mapOf("title" to "@src How are orders placed?")).path("id").asString()

    /**
     * Posts a turn and reads the chat back with settled. The question text is what the board
     * opened from the result later repeats.
     */
    private fun turn(chat: String, agent: String): tools.jackson.databind.JsonNode {
        json("POST", "chats/$chat/run", mapOf("agent" to agent, "question" to "how are orders placed"))
        return settled(chat)
    }

    @Test
    fun `a chat is kept, holds a picture, and opens its result as a board once`() {
        start(draft)
        val chat = newChat()
        assertEquals("src How are orders placed?", json("GET", "chats/$chat").path("title").asString())
        val done = turn(chat, "board")
        val result = done.path("entries").last()
        assertEquals("Placing an order", result.path("result").path("draft").path("title").asString())
        val upload = mapOf("name" to "p.png", "mediaType" to "image/png", "data" to Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3)))
        // A picture uploaded to a chat is not served as an asset yet; it becomes servable (200)
        // only once a board whose image node names it is opened from the chat.
        val picture = json("POST", "chats/$chat/pictures", upload).path("asset").asString()
        assertEquals(404, call("GET", "assets/$picture").first)
        val image = mapOf("id" to "i", "type" to "image", "x" to 0, "y" to 0, "width" to 10, "height" to 10, "asset" to picture)
        val open = mapOf("entry" to result.path("id").asLong(), "title" to "Board", "document" to mapOf("nodes" to listOf(image)))
        val opened = json("POST", "chats/$chat/boards", open)
        val boardId = opened.path("entries").last().path("result").path("boardId").asString()
        assertEquals("how are orders placed", opened.path("entries").last().path("result").path("question").asString())
        assertEquals(200, call("GET", "assets/$picture").first)
        // Repeating the same open request returns the same chat rather than a second board, so
        // exactly one board exists afterwards.
        assertEquals(opened, json("POST", "chats/$chat/boards", open))
        assertEquals(1, json("GET", "boards").size())
        assertEquals(boardId, json("GET", "boards/$boardId").path("id").asString())
        val other = newChat()
        // Two chats exist here; deleting one makes it 404 while the first remains.
        assertEquals(2, json("GET", "chats").size())
        json("DELETE", "chats/$other")
        assertEquals(404, call("GET", "chats/$other").first)
    }

    @Test
    fun `a scene turn lands a board holding the story, and a page turn a page`() {
        start(scene, page)
        val chat = newChat()
        val told = turn(chat, "scene").path("entries").last().path("result")
        // Settling the chat again after the turn returns the "done" state.
        assertEquals("done", settled(chat).path("state").asString())
        assertEquals("Placing", json("GET", "boards/${told.path("boardId").asString()}").path("document").path("story").path("script").path("title").asString())
        val made = turn(chat, "page").path("entries").last().path("result")
        assertEquals("<p>Orders</p>", json("GET", "pages/${made.path("pageId").asString()}").path("html").asString())
    }

    @Test
    fun `saves are refused while working, when stale, or with a bad entry list`() {
        start()
        val chat = newChat()
        // Both entries share id 1, so the list is refused with 400. Saving only the first at
        // version 1 succeeds and moves the chat to version 2, so version 1 is then stale.
        val entries = listOf(mapOf("id" to 1, "kind" to "you", "text" to "hi"), mapOf("id" to 1, "kind" to "note", "text" to "again"))
        assertEquals(400, call("PUT", "chats/$chat", mapOf("version" to 1, "entries" to entries)).first)
        json("PUT", "chats/$chat", mapOf("version" to 1, "entries" to entries.take(1)))
        assertEquals(409, call("PUT", "chats/$chat", mapOf("version" to 1, "entries" to emptyList<Any>())).first)
        // A no-op update through the service is made before the next save; the save naming version
        // 3 is still refused with 409.
        runBlocking { app.chats.updateChat(chat) { it } }
        assertEquals(409, call("PUT", "chats/$chat", mapOf("version" to 3, "entries" to emptyList<Any>())).first)
    }

    @Test
    fun `an unknown agent, or a page turn with no page agent, is refused before anything is written`() {
        start()
        val chat = newChat()
        // "poet" names no agent, so the run is refused with 400.
        assertEquals(400, call("POST", "chats/$chat/run", mapOf("agent" to "poet", "question" to "q")).first)
        // This runner is built without a page agent, so a page turn must fail with 409. The
        // version staying at 1 shows nothing was written first.
        val runner = ChatRunner(app.chats, app.manager, app.sceneAgent, app.tasks, null)
        assertEquals(409, assertThrows<ApiException> { runBlocking { runner.start(chat, ChatRun("page", "q")) } }.statusCode)
        assertEquals(1L, json("GET", "chats/$chat").path("version").asLong())
    }

    @Test
    fun `a failed agent leaves its note and the failed state`() {
        start()
        val chat = newChat()
        // No scripted answers were given, so the board agent fails; the chat ends "failed" with
        // the turn-on-AI note as its last entry.
        val failed = turn(chat, "board")
        assertEquals("failed", failed.path("state").asString())
        assertTrue(failed.path("entries").last().path("text").asString().startsWith("Turn on AI"))
    }

    @Test
    fun `a stopped turn says so and leaves the chat idle`() {
        start()
        val chat = newChat()
        val asked = CompletableDeferred<Unit>()
        // The responder signals that it was asked and then suspends until cancelled, keeping the
        // turn in flight until stop is called.
        val waiting = object : SceneResponder {
            override suspend fun answerScene(ask: SceneAsk, handler: SceneHandler): SceneTold {
                asked.complete(Unit)
                awaitCancellation()
            }
        }
        val runner = ChatRunner(app.chats, app.manager, waiting, app.tasks, app.pages)
        val stopped = runBlocking {
            runner.start(chat, ChatRun("scene", "tell it"))
            // Waiting for the ask ensures stop cancels a running answer rather than racing the
            // start of the turn.
            asked.await()
            runner.stop(chat)
        }
        // Stopping returns the chat to IDLE and appends a "Stopped." entry.
        assertEquals(ChatState.IDLE, stopped.state)
        assertEquals("Stopped.", stopped.entries.last().text)
    }
}
