/*
 * Tests explanation boards built from the indexed example project, with and without AI. It also
 * covers layouts, suggestions and playing a board frame as a scene. With AI off or useAi false,
 * explain draws its frames from the index alone. With scripted plan answers, an accepted plan is
 * drawn, and if no plan comes the board falls back to source evidence. The dir field and an index
 * passed to start() let tests check cited lines against real files and break one frame source on
 * purpose.
 */
package app.board

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** J1 explanation boards, J5 layouts, J6 suggestions, J7 a board's view played as a scene. */
class ExplainTest : AppFixture() {
    /**
     * Asks for an activity frame and a classes frame; later tests count frames against these two
     * kinds.
     */
    private val question = mapOf("question" to "how is an order placed", "kinds" to listOf("activity", "classes"))

    /**
     * A plan with one stage item; the item "nope" is refused and "check" accepted, so an item has
     * to be one the code path knows.
     */
    private fun plan(item: String) = reply(
        """{"summary":"An order is checked, then saved.","frames":[{"kind":"activity","title":"Placing","caption":"The path","stages":[{"title":"Check","items":["$item"]}]}]}""",
        "Supercanvas agent",
    )

    @Test
    fun `layouts and boards answer, and AI routes say to turn AI on`() {
        start()
        // Ten layouts are offered and no board exists at start.
        assertEquals(10, json("GET", "layouts").size())
        assertEquals(0, json("GET", "boards").size())
        // With AI off, compose answers with a single event carrying status 409 and the turn-on-AI
        // message.
        val refused = events("compose", mapOf("question" to "how are orders placed")).single()
        assertEquals(409, refused.path("status").asInt())
        assertTrue(refused.path("message").asString().startsWith("Turn on AI"))
        // A malformed JSON body is refused with 400 before anything else.
        assertEquals(400, call("POST", "intent", "{not json").first)
    }

    @Test
    fun `explain without AI cites real lines, and a frame plays as a scene`() {
        start()
        val events = events("explain", question + ("useAi" to false))
        // Every event but the last is a step; the last carries the board.
        assertTrue(events.dropLast(1).all { it.path("type").asString() == "step" })
        val board = events.last().path("board")
        val activity = board.path("frames").first { it.path("kind").asString() == "activity" }
        for (item in activity.path("items")) {
            val source = item.path("source")
            // Each cited end line must fall within the real file, checked against the project copy
            // under dir.
            val lines = Files.readAllLines(dir.resolve("project").resolve(source.path("file").asString()))
            assertTrue(source.path("endLine").asInt() <= lines.size)
        }
        val scene = json("POST", "board-scene", mapOf("board" to board, "frame" to "activity"))
        // One block per activity item; a frame kind not on the board, such as database here, gives
        // 404.
        assertEquals(activity.path("items").size(), scene.path("blocks").size())
        assertEquals(404, call("POST", "board-scene", mapOf("board" to board, "frame" to "database")).first)
    }

    @Test
    fun `suggest names the hits' folders and offers the database view only where sql files are`() {
        start()
        val suggestion = json("GET", "suggest?q=order")
        assertEquals(listOf("src/orders"), suggestion.path("folders").toList().map { it.asString() })
        assertEquals(listOf("activity", "classes", "database"), suggestion.path("kinds").toList().map { it.asString() })
    }

    @Test
    fun `explain refuses a blank question, a stale focus and a scope with no files`() {
        start()
        fun status(body: Map<String, Any?>) = events("explain", body).last().path("status").asInt()
        assertEquals(400, status(mapOf("question" to " ", "useAi" to false)))
        val focus = mapOf("workspace" to "/elsewhere", "snapshot" to null, "kind" to "activity", "subject" to "s", "item" to "i", "question" to "why?")
        assertEquals(409, status(mapOf("question" to "q", "kinds" to listOf("activity"), "focus" to focus)))
        // A blank question gives 400, a focus from another workspace 409, and a scope folder that
        // does not exist 404.
        assertEquals(404, status(mapOf("question" to "q", "scope" to "no/such/folder", "useAi" to false)))
    }

    @Test
    fun `a frame source that fails becomes a note while the others are drawn`() {
        // Loads the example index and adds an edge from "ghost" into the order activity, so that
        // frame cannot be drawn.
        val index = Json.mapper.readTree(Path.of("example/index.json").toFile()) as tools.jackson.databind.node.ObjectNode
        val activity = index.path("activities").path("orders.OrderService.placeOrder") as tools.jackson.databind.node.ObjectNode
        activity.withArray("edges").addObject().put("from", "ghost").put("to", "check")
        start(index = Json.write(index))
        val board = events("explain", question + ("useAi" to false)).last().path("board")
        // Only the classes frame is drawn, and the failure becomes a note instead of failing the
        // board.
        assertEquals(listOf("classes"), board.path("frames").toList().map { it.path("kind").asString() })
        assertTrue(board.path("notes").any { it.asString().startsWith("Could not draw the code path") }, board.toString())
    }

    @Test
    fun `a refused plan is answered by the corrected one`() {
        // The first plan is refused and the second accepted, so the board is marked as made with
        // AI and takes the plan's summary and frame.
        start(plan("nope"), plan("check"))
        val board = events("explain", question).last().path("board")
        assertTrue(board.path("ai").asBoolean())
        assertEquals("An order is checked, then saved.", board.path("summary").asString())
        assertEquals("Placing", board.path("frames").single().path("title").asString())
    }

    @Test
    fun `no plan at all gives the source evidence with its notice`() {
        // Neither answer holds a plan, so the board is not marked as AI and shows two frames of
        // source evidence with a notice.
        start(reply("I cannot tell.", "Supercanvas agent"), reply("Still no plan.", "Supercanvas agent"))
        val board = events("explain", question).last().path("board")
        assertEquals(false, board.path("ai").asBoolean())
        assertEquals(2, board.path("frames").size())
        assertTrue(board.path("notes").any { it.asString().startsWith("Showing source evidence") })
    }
}
