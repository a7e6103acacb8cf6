/*
 * Tests explainer pages: versioned saves, AI changes streamed as events, undo, deletion and the
 * kept history. Pages are made directly through app.pages at version 1. In these tests each
 * rename, save, change or undo moves the version by one, so every request names the version it
 * expects. One test builds its own PageService whose session saves the page by hand while the AI
 * answer is pending, showing that the AI's result is then refused.
 */
package app.board

import com.altatix.supercanvas.chat.PageAsk
import com.altatix.supercanvas.chat.PageMade
import com.altatix.supercanvas.page.model.PageChange
import com.altatix.supercanvas.page.model.PageSave
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** J13 explainer pages, J14 changing a page with AI. */
class PageTest : AppFixture() {
    private val writing = "self-contained HTML page"

    /**
     * A new page starts at version 1 holding "<p>one</p>".
     */
    private fun newPage(): String = runBlocking {
        app.pages.createPage(app.index.status().root, PageMade("<p>one</p>", "One"), "One", "test").id
    }

    @Test
    fun `a page is renamed, edited, changed with AI, undone and deleted`() {
        start(reply("""{"title":"One","summary":"Changed.","html":"<p>three</p>"}""", writing))
        val page = newPage()
        assertEquals(listOf(page), json("GET", "pages").toList().map { it.path("id").asString() })
        // Versions go 1 to 2 (rename), 2 to 3 (new HTML), then the AI change turns version 3 into
        // 4.
        json("PUT", "pages/$page", mapOf("version" to 1, "title" to "Renamed"))
        json("PUT", "pages/$page", mapOf("version" to 2, "html" to "<p>two</p>"))
        val changed = events("pages/$page/change", mapOf("instruction" to "say three", "version" to 3))
        assertEquals("<p>three</p>", changed.last().path("page").path("html").asString())
        // Three undos at versions 4, 5 and 6 bring the HTML back to "<p>one</p>"; a fourth undo at
        // version 7 is refused with 409.
        repeat(3) { json("POST", "pages/$page/undo?version=${4 + it}") }
        assertEquals("<p>one</p>", json("GET", "pages/$page").path("html").asString())
        assertEquals(409, call("POST", "pages/$page/undo?version=7").first)
        json("DELETE", "pages/$page")
        // A second delete of the same page gives 404.
        assertEquals(404, call("DELETE", "pages/$page").first)
    }

    @Test
    fun `saves, changes and undos are checked against the version, and the HTML's size`() {
        start(reply("{}", writing))
        val page = newPage()
        // A stale version gives 409, blank HTML 400, and 200001 characters 413.
        assertEquals(409, call("PUT", "pages/$page", mapOf("version" to 2, "html" to "<p>x</p>")).first)
        assertEquals(400, call("PUT", "pages/$page", mapOf("version" to 1, "html" to " ")).first)
        assertEquals(413, call("PUT", "pages/$page", mapOf("version" to 1, "html" to "x".repeat(200_001))).first)
        assertEquals(409, call("POST", "pages/$page/undo?version=2").first)
        // A change based on a stale version ends in an error event and leaves the page at version
        // 1.
        val stale = events("pages/$page/change", mapOf("instruction" to "x", "version" to 2)).last()
        assertEquals("error", stale.path("type").asString())
        assertEquals(1L, json("GET", "pages/$page").path("version").asLong())
        // A save made while the assistant writes stands; the assistant's older-based page is refused.
        val racing = object : ChatSession {
            override suspend fun answerPage(ask: PageAsk, tools: (List<AgentTool>) -> List<AgentTool>, onNote: (String) -> Unit): PageMade {
                app.pages.savePage(page, PageSave(1, "<p>by hand</p>"))
                return PageMade("<p>by AI</p>")
            }
        }
        // The change is based on version 1, but the hand save moves the page to 2 first, so the AI
        // page is refused and the hand edit stays.
        val raced = runBlocking { PageService(PageRepository(app.database), { app.index.status().root }, racing).streamChanges(page, PageChange("x", 1)).toList() }
        assertEquals("error", raced.last().type)
        assertEquals("<p>by hand</p>", json("GET", "pages/$page").path("html").asString())
    }

    @Test
    fun `a page keeps thirty versions to undo to`() {
        start()
        val page = newPage()
        // 31 saves leave 30 kept versions, the earliest being "<p>1</p>", so the original
        // "<p>one</p>" has dropped out.
        for (version in 1L..31L) json("PUT", "pages/$page", mapOf("version" to version, "html" to "<p>$version</p>"))
        val kept = json("GET", "pages/$page").path("versions")
        assertEquals(30, kept.size())
        assertEquals("<p>1</p>", kept.first().path("html").asString())
    }

    @Test
    fun `a change with no HTML leaves the page as it was`() {
        // The answer has a title but no HTML, so the change is reported as left alone and the page
        // keeps its HTML.
        start(reply("""{"title":"One","summary":"nothing"}""", writing))
        val page = newPage()
        val events = events("pages/$page/change", mapOf("instruction" to "break it", "version" to 1))
        assertTrue(events.last().path("message").asString().startsWith("The page was left as it was"))
        assertEquals("<p>one</p>", json("GET", "pages/$page").path("html").asString())
    }
}
