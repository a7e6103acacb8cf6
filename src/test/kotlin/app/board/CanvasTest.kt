/*
 * Tests the canvas board routes end to end. Boards are created from templates or documents, saves
 * are checked against the board's version, pictures are uploaded and fetched, and a canvas is
 * converted to a scene or script and drawn back as a board. Each test calls start() first. It then
 * drives the routes with json, which returns the parsed body, and call, whose first value is the
 * HTTP status. The shared three-part document is the input for the round trip from canvas to scene
 * or script and back to a board document.
 */
package app.board

import com.altatix.client.Json
import com.altatix.supercanvas.canvas.model.CanvasDocument
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** J8 a canvas played as a scene, J9 a scene drawn as a canvas, J10 canvas boards, templates and pictures. */
class CanvasTest : AppFixture() {
    /**
     * A fixed byte payload uploaded as a picture; the served bytes must equal it exactly, so any
     * re-encoding on the way in or out fails the check.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 1, 2, 3)

    /**
     * A canvas node at x with a fixed size; with width 260 and the x values 0, 300 and 600 used
     * below, neighbouring parts keep a 40-unit gap.
     */
    private fun part(id: String, x: Int) =
        mapOf("id" to id, "type" to "part", "x" to x, "y" to 0, "width" to 260, "height" to 96, "text" to "Part $id")

    /**
     * An edge joins two node ids; an edge whose end names no node makes the document invalid,
     * which the broken case below depends on.
     */
    private fun edge(id: String, from: String, to: String) = mapOf("id" to id, "from" to from, "to" to to)

    /**
     * A chain a to b to c: three nodes and two edges, which is why the scene built from it must
     * hold three blocks and two links.
     */
    private val three = mapOf(
        "nodes" to listOf(part("a", 0), part("b", 300), part("c", 600)),
        "edges" to listOf(edge("e1", "a", "b"), edge("e2", "b", "c")),
    )

    @Test
    fun `a board from each template opens and saves, lists with its previews, and keeps a picture byte for byte`() {
        start()
        // Every template must give a board whose stored document equals the template's document,
        // field for field.
        for (template in json("GET", "templates")) {
            val id = json("POST", "boards", mapOf("template" to template.path("id").asString())).path("id").asString()
            assertEquals(template.path("document"), json("GET", "boards/$id").path("document"))
            // The first save at version 1 succeeds and moves the version on, so repeating version
            // 1 is refused with 409.
            json("PUT", "boards/$id", mapOf("version" to 1, "title" to "Renamed"))
            assertEquals(409, call("PUT", "boards/$id", mapOf("version" to 1, "title" to "Again")).first)
        }
        val listed = json("GET", "boards").first { it.path("title").asString() == "Renamed" }
        // A listed board must have at least one element and exactly one preview entry per element.
        assertTrue(listed.path("elements").asInt() > 0 && listed.path("preview").size() == listed.path("elements").asInt())
        val board = listed.path("id").asString()
        val upload = mapOf("name" to "p.png", "mediaType" to "image/png", "data" to Base64.getEncoder().encodeToString(png))
        val url = json("POST", "boards/$board/assets", upload).path("url").asString()
        // The returned url carries the API prefix; bytes takes the path relative to it, so the
        // prefix is stripped first.
        assertArrayEquals(png, bytes(url.removePrefix("/api/supercanvas/")))
    }

    @Test
    fun `boards refuse an unknown template and a broken document, and a deleted board's pictures are not served`() {
        start()
        // An unknown template id gives 404, while a document with an edge to the missing node
        // "gone" gives 400.
        assertEquals(404, call("POST", "boards", mapOf("template" to "none")).first)
        val broken = mapOf("nodes" to listOf(part("a", 0)), "edges" to listOf(edge("e1", "a", "gone")))
        assertEquals(400, call("POST", "boards", mapOf("document" to broken)).first)
        val board = json("POST", "boards", mapOf("title" to "Pictures")).path("id").asString()
        val upload = mapOf("name" to "p.png", "mediaType" to "image/png", "data" to Base64.getEncoder().encodeToString(png))
        val asset = json("POST", "boards/$board/assets", upload).path("id").asString()
        json("DELETE", "boards/$board")
        // The asset id was valid before the delete; the 404 shows the board's pictures went with
        // it.
        assertEquals(404, call("GET", "assets/$asset").first)
    }

    @Test
    fun `a canvas of three parts plays as a scene, gives its script, and draws back as a valid board`() {
        start()
        val canvas = mapOf("title" to "Three", "document" to three)
        val scene = json("POST", "canvas-scene", canvas)
        assertEquals(3, scene.path("blocks").size())
        assertEquals(2, scene.path("links").size())
        val script = json("POST", "canvas-script", canvas)
        // scene-board accepts either a script or a scene, and both results must pass
        // CanvasDocument.check() and keep the three nodes.
        val fromScript = json("POST", "scene-board", mapOf("script" to script))
        val fromScene = json("POST", "scene-board", mapOf("scene" to scene))
        for (document in listOf(fromScript, fromScene)) {
            Json.mapper.treeToValue(document, CanvasDocument::class.java).check()
            assertEquals(3, document.path("nodes").size())
        }
        // A body with neither script nor scene is a 400, while an empty document reaches
        // conversion and is refused with 422.
        assertEquals(400, call("POST", "scene-board", "{}").first)
        assertEquals(422, call("POST", "canvas-scene", mapOf("document" to mapOf<String, Any>())).first)
    }

    @Test
    fun `a story told earlier is reconciled with the board, and a refused script is not drawn`() {
        start()
        // The story told earlier covers a, b and c with one labelled link; the current board has d
        // where c was.
        val told = mapOf(
            "title" to "Told",
            "blocks" to listOf("a", "b", "c").map { mapOf("id" to it, "title" to "Part $it") },
            "links" to listOf(mapOf("from" to "a", "to" to "b", "label" to "told", "id" to "t1")),
            "steps" to listOf(mapOf("title" to "All", "blocks" to listOf("a", "b", "c"))),
        )
        val now = mapOf(
            "nodes" to listOf(part("a", 0), part("b", 300), part("d", 600)),
            "edges" to listOf(edge("e1", "a", "b"), edge("e2", "b", "d")),
            "story" to mapOf("script" to told, "nodes" to listOf("a", "b", "c")),
        )
        val script = json("POST", "canvas-script", mapOf("title" to "Now", "document" to now))
        // Blocks follow the board as it is now (a, b, d). The dropped c is reported in a note, d
        // lands in a closing "Also on the board" step, and the told link label survives.
        assertEquals(listOf("a", "b", "d"), script.path("blocks").toList().map { it.path("id").asString() })
        assertEquals("Also on the board", script.path("steps").last().path("title").asString())
        assertTrue(script.path("notes").any { it.asString().startsWith("1 part of the story was taken off") }, script.toString())
        assertEquals("told", script.path("links").first().path("label").asString())
        // Pointing the only link at an unknown block makes the script unusable, so no board is
        // drawn and the route answers 422.
        val refused = told + ("links" to listOf(mapOf("from" to "a", "to" to "gone", "id" to "x")))
        assertEquals(422, call("POST", "scene-board", mapOf("script" to refused)).first)
    }
}
