/*
 * Exposes the activity diagram loader as the read_activity agent tool. It takes a symbol_id, loads
 * that function's diagram and renders it as plain text. It raises ToolException, with a message
 * and a hint for the next step, when nothing is found or the flow can't be read. The text is a
 * header line, then one line per step, one per branch, and then any notes.
 */
package app.board

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Reads a function's control flow, its steps and branches, by its symbol_id. */
class ReadActivityTool(
    private val diagramLoader: suspend (String) -> ActivityDiagram?,
) : AgentTool2 {
    override val name = "read_activity"
    override val title = "Reading the control flow"
    override val description =
        "A function's control flow from the parsed code: its steps (kind, a short reading, the " +
            "statement, lines) and the branches between them with their labels. Takes a symbol_id."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("symbol_id", "The function's symbol_id, from find_symbol or search_code.")
        .required("symbol_id")
        .build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ReadResult {
        // A missing symbol_id reads as the empty string, which is still passed to the loader.
        val symbolId = arguments.path("symbol_id").asString("")
        val diagram = diagramLoader(symbolId)
            ?: throw ToolException("No function has the symbol_id $symbolId.", "find it with find_symbol first.")
        // Unsupported and zero-node diagrams are both rejected, so any returned text lists at
        // least one step.
        if (!diagram.supported || diagram.nodes.isEmpty()) {
            throw ToolException(
                "${diagram.label} has no control flow the app can read (${diagram.language}).",
                "read it with read_code instead.",
            )
        }
        val text = buildString {
            appendLine("${diagram.label} in ${diagram.file}, lines ${diagram.startLine}-${diagram.endLine}")
            appendLine("Steps (id · kind · reading · lines · statement):")
            diagram.nodes.forEach {
                appendLine("${it.id} · ${it.kind} · ${it.title} · ${it.line}-${it.endLine} · ${it.text}")
            }
            appendLine("Branches (from → to · label):")
            diagram.edges.forEach {
                // A blank label drops the separator, so an edge prints as "a → b" rather than "a →
                // b · yes".
                appendLine("${it.from} → ${it.to}${if (it.label.isBlank()) "" else " · ${it.label}"}")
            }
            diagram.notes.forEach { appendLine("Note: $it") }
        }
        // The title counts the steps, e.g. five nodes give "label · 5 steps". The single source
        // spans the whole function, from startLine to endLine.
        return ReadResult(
            text = text,
            title = "${diagram.label} · ${diagram.nodes.size} steps",
            sources = listOf(CodeLocation(diagram.file, diagram.startLine, diagram.endLine, diagram.label)),
        )
    }
}
