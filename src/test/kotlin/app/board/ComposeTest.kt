/*
 * Tests composing a board with the agent, revising it in its chat, and classifying a message's
 * intent. Results are read through streamed events or JSON routes. Each test passes scripted model
 * answers to start(). reply pairs an answer with a prompt phrase such as the composing or revising
 * constant, and tool scripts a tool call. The compose tests take the last "draft" event as the
 * landed result, so a refused first draft shows only through step events. Tests that expect a
 * refusal and retry supply a second answer.
 */
package app.board

import com.altatix.client.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** J2 composing a board with the agent, J3 revising it in its chat, J4 reading a message's intent. */
class ComposeTest : AppFixture() {
    /**
     * Phrases tagging which prompt a scripted answer is for: one for composing a board, one for
     * the revising chat.
     */
    private val composing = "You explain code on a whiteboard"
    private val revising = "chat beside a whiteboard"

    /**
     * An element citing a file and a line range, so a test can cite lines inside or past a file's
     * end.
     */
    private fun part(id: String, file: String, line: Int, end: Int) =
        mapOf("id" to id, "kind" to "step", "label" to id, "source" to mapOf("file" to file, "line" to line, "end" to end))

    /** A flowchart of the service calling the repository, claiming the call in the direction given. */
    private fun draft(serviceEnd: Int = 10, from: String = "svc", to: String = "repo", vararg more: Map<String, String>) = reply(
        Json.write(
            mapOf(
                "layout" to "flowchart", "title" to "Placing an order", "summary" to "Checks, then saves.",
                "elements" to listOf(part("svc", "src/orders/OrderService.kt", 4, serviceEnd), part("repo", "src/orders/OrderRepository.kt", 6, 9)) + more,
                "connections" to listOf(mapOf("from" to from, "to" to to, "label" to "calls", "claim" to "call")),
            ),
        ),
        composing,
    )

    /**
     * Streams the compose events for one flowchart question; every compose test uses the same
     * request.
     */
    private fun compose() = events("compose", mapOf("question" to "how are orders placed", "layout" to "flowchart"))

    /**
     * The draft carried by the last draft event is the one that landed.
     */
    private fun landed(events: List<tools.jackson.databind.JsonNode>) =
        events.last { it.path("type").asString() == "draft" }.path("draft")

    @Test
    fun `compose reads the code with a tool, sketches, writes its explainer page and lands a draft citing real lines`() {
        // The explainer element has no HTML of its own; the test expects the landed element to
        // carry the HTML from the page answer.
        val explainer = mapOf("id" to "play", "kind" to "explainer", "label" to "Try an order", "detail" to "an order form that shows the check")
        // Answers in the order the turn needs them: a read_code tool call, the draft, then the
        // explainer page.
        start(
            tool("read_code", composing, mapOf("path" to "src/orders/OrderService.kt")),
            draft(more = arrayOf(explainer)),
            reply("""{"title":"Try an order","html":"<p>form</p>"}""", "self-contained HTML page"),
        )
        val events = compose()
        assertTrue(events.any { it.path("step").path("title").asString() == "Reading the code" && it.path("step").path("state").asString() == "done" })
        assertTrue(events.any { it.path("type").asString() == "sketch" })
        val elements = landed(events).path("elements")
        assertEquals(4, elements.first().path("source").path("line").asInt())
        assertEquals("<p>form</p>", elements.last().path("html").asString())
    }

    @Test
    fun `a draft citing lines past a file's end is refused and the corrected one lands`() {
        start(draft(serviceEnd = 40), draft())
        assertEquals(10, landed(compose()).path("elements").first().path("source").path("end").asInt())
    }

    @Test
    fun `an unconfirmed call is asked about once and then reported`() {
        // The call is claimed from repo to svc, which the index does not confirm; both drafts
        // claim it, so after one follow-up the step summary reports one unconfirmed call.
        start(draft(from = "repo", to = "svc"), draft(from = "repo", to = "svc"))
        val events = compose()
        landed(events)
        assertTrue(events.any { it.path("step").path("summary").asString().endsWith("1 call the index does not confirm") })
    }

    @Test
    fun `a model failure keeps the answer already held`() {
        // Only one answer is scripted, so the follow-up about the unconfirmed call gets none, yet
        // the draft already held still lands.
        start(draft(from = "repo", to = "svc"))
        assertEquals("Placing an order", landed(compose()).path("title").asString())
    }

    @Test
    fun `revise adds a part, and an edit naming a part not on the board is refused`() {
        val add = mapOf("id" to "store", "kind" to "component", "label" to "OrderRepository", "source" to mapOf("file" to "src/orders/OrderRepository.kt", "line" to 3, "end" to 10))
        val note = mapOf("id" to "c", "kind" to "note", "label" to "C", "section" to "lane")
        // The first revise updates "ghost", which is not on the board, and is refused; the second
        // adds the repository and lands. The third and fourth answer the second revise.
        start(
            reply(Json.write(mapOf("summary" to "Renamed", "update" to listOf(mapOf("id" to "ghost", "label" to "x")))), revising),
            reply(Json.write(mapOf("summary" to "Added the repository", "add" to mapOf("elements" to listOf(add)))), revising),
            reply(Json.write(mapOf("summary" to "Into the lane", "remove" to listOf("lane"), "add" to mapOf("elements" to listOf(note)))), revising),
            reply(Json.write(mapOf("summary" to "Added c", "add" to mapOf("elements" to listOf(note - "section")))), revising),
        )
        val board = mapOf("elements" to listOf(part("svc", "src/orders/OrderService.kt", 4, 10)))
        val events = events("revise", mapOf("instruction" to "add the repository", "board" to board))
        val edit = events.last().path("edit")
        assertEquals("Added the repository", edit.path("summary").asString(), events.toString())
        assertEquals("store", edit.path("add").path("elements").single().path("id").asString())
        // What the edit removes is no longer on the board it is checked as.
        val laned = mapOf("sections" to listOf(mapOf("id" to "lane", "title" to "Lane")), "elements" to board["elements"])
        // The third answer removes the lane and adds a note into it, so it is refused; the fourth
        // adds the note without a section and lands.
        assertEquals("Added c", events("revise", mapOf("instruction" to "drop the lane", "board" to laned)).last().path("edit").path("summary").asString())
    }

    @Test
    fun `intent gives the reply's kind and view, and a change with no view shown reads as explain`() {
        start(
            reply("""{"intent":"chat","reply":"Hello!","view":null}""", "Classify"),
            reply("""{"intent":"change","reply":""}""", "Classify"),
        )
        val chat = json("POST", "intent", mapOf("message" to "hi"))
        assertEquals("chat" to "Hello!", chat.path("kind").asString() to chat.path("reply").asString())
        // A "change" intent with an empty reply and no view reads as explain.
        assertEquals("explain", json("POST", "intent", mapOf("message" to "make it simpler")).path("kind").asString())
    }

    @Test
    fun `intent is explain when AI is off`() {
        start()
        // With no scripted answers AI is off, and intent falls back to explain.
        assertEquals("explain", json("POST", "intent", mapOf("message" to "explain orders")).path("kind").asString())
    }
}
