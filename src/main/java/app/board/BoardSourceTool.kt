/*
 * Board tool that returns whole source lines from a board item's cited file span as JSON, at most
 * 40 per call. It resolves the item from the arguments, checks that the requested range lies
 * inside the span, reads the file through the injected reader and pages the result. nextLine tells
 * the caller where to continue. keepAlive runs before the read and after the text is split.
 */
package app.board

import com.altatix.client.Json
import com.altatix.supercanvas.board.BoardFrame
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode

internal class BoardSourceTool(
  frames: List<BoardFrame>,
  private val fileReader: suspend (String) -> ByteArray,
  private val keepAlive: () -> Unit,
) : BoardTool(frames) {
  override val name = NAME
  override val title = "Reading board source"
  override val description =
    "Read whole source lines within an item's cited span. Use start_line and end_line for another region."

  override val schema: JsonObjectSchema =
    frameItemSchema()
      .addIntegerProperty("start_line", "First line to read, within the item's cited span; its start when left out.")
      .addIntegerProperty(
        "end_line",
        "Last line to read, within the span; its end when left out. At most 40 lines come back, with nextLine for the rest.",
      )
      .build()

  override suspend fun execute(
    arguments: JsonNode,
    context: ToolContext,
  ): ReadResult {
    val (_, item) = resolveItem(arguments)
    val source = item.source
    // A missing start_line or end_line falls back to the span's own bounds.
    val start = arguments.path("start_line").asInt(source.startLine)
    val end = arguments.path("end_line").asInt(source.endLine)

    // For a span of 10–100, a start of 5 or an end below the start is rejected.
    if (start !in source.startLine..source.endLine || end !in start..source.endLine) {
      throw ToolException("Choose lines within ${source.startLine}–${source.endLine}.")
    }

    keepAlive()
    val bytes = fileReader(source.file)
    // For start 10 and end 100, 91 lines are wanted but only 40 are taken.
    val requested = minOf(MAX_SOURCE_LINES, end - start + 1)
    val selected =
      withContext(Dispatchers.Default) {
        // Lines are 1-based, so start - 1 lines are skipped.
        bytes.toString(Charsets.UTF_8).lineSequence().drop(start - 1).take(requested).toList()
      }
    keepAlive()
    // Fewer lines than requested means the file has become shorter than the cited span.
    if (selected.size != requested) {
      throw ToolException("This source range moved. Generate the board again.")
    }
    val pageEnd = start + requested - 1
    // For start 10, pageEnd is 49 and nextLine 50, which is reported only while it is still within
    // the span's end.
    val nextLine = pageEnd + 1

    val result =
      linkedMapOf(
        "file" to source.file,
        "startLine" to start,
        "endLine" to pageEnd,
        "lines" to selected,
        "available" to source,
        "nextLine" to if (nextLine <= source.endLine) nextLine else null,
      )
    return wrapResult(Json.write(result), "${source.file}:${start}–$pageEnd")
  }

  private companion object {
    const val NAME = "read_board_source"
    const val MAX_SOURCE_LINES = 40
  }
}
