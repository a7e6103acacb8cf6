/*
 * Resolves one board item from the call's arguments and returns it as JSON with every link, from
 * all frames, that starts or ends at it, each tagged with the frame kind holding it.
 */
package app.board

import com.altatix.client.Json
import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.FrameKind
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

internal class ReadItemTool(
    frames: List<BoardFrame>,
) : BoardTool(frames) {
    override val name = "read_board_item"
    override val title = "Reading diagram evidence"
    override val description =
        "Read one selected item and its checked incoming and outgoing relationships, " +
            "including evidence and source."

    override val schema: JsonObjectSchema = frameItemSchema().build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ReadResult {
        val (frame, item) = resolveItem(arguments)
        // Outgoing links must sit in a frame of the item's kind and start at the item; incoming
        // links must end at it, with a null toFrame falling back to the holding frame's kind, so a
        // frame-local link pointing at the item matches only inside a frame of the item's kind.
        val relationships = frames.flatMap { candidate ->
            candidate.links
                .filter {
                    (candidate.kind == frame.kind && it.from == item.id) ||
                        ((it.toFrame ?: candidate.kind) == frame.kind && it.to == item.id)
                }
                .map { link ->
                    mapOf("fromFrame" to candidate.kind, "link" to link)
                }
        }
        return wrapResult(
            Json.write(
                mapOf(
                    // Activity items are reduced to their id, kind and source.
                    "item" to if (frame.kind == FrameKind.ACTIVITY)
                        mapOf("id" to item.id, "kind" to item.kind, "source" to item.source)
                    else item,
                    "relationships" to relationships,
                ),
            ),
            summary = item.label,
        )
    }
}
