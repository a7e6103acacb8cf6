/*
 * Serves as the shared base for board tools. Subclasses resolve frame and item ids in JSON
 * arguments against the frames they were given, describe those arguments with frameItemSchema, and
 * return output through wrapResult, which rejects text over 14,000 characters.
 */
package app.board

import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardItem

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Base for board tools: resolves the frame and item ids in the tool
 * arguments against the frames it was built with, and bounds the text
 * it returns.
 */
abstract class BoardTool(
    protected val frames: List<BoardFrame>,
) : AgentTool2 {

    protected fun resolveItem(node: JsonNode): Pair<BoardFrame, BoardItem> {
        // The frame argument is compared with each frame's kind id, and the first match wins.
        val frame = frames.firstOrNull { it.kind.id == node.path("frame").asString("") }
            ?: throw ToolException("Unknown frame.")
        // Items are looked up only inside the resolved frame, so an id that belongs to another
        // frame still fails here.
        val item = frame.items.firstOrNull { it.id == node.path("item").asString("") }
            ?: throw ToolException("Unknown item in this frame.")
        return frame to item
    }

    protected fun frameItemSchema() =
        JsonObjectSchema.builder()
            .addStringProperty("frame", "Frame kind from the catalog.")
            .addStringProperty("item", "Item ID in that frame.")
            .required("frame", "item")

    protected fun wrapResult(text: String, summary: String): ReadResult {
        // Oversized output throws rather than being truncated, and the second message points the
        // agent to read_board_source for a smaller region.
        if (text.length > 14_000) {
            throw ToolException(
                "This complete result exceeds the tool size limit; it was omitted.",
                "Read a smaller source region with read_board_source.",
            )
        }
        return ReadResult(text, summary)
    }
}
