package app.board

import com.altatix.client.Json
import com.altatix.supercanvas.compose.BoardLayout
import com.altatix.supercanvas.compose.ComposeRef
import com.altatix.supercanvas.compose.ComposeRequest
import com.altatix.supercanvas.compose.ReviseRequest

/**
 * The prompt the reader's question becomes.
 *
 * The layout the reader chose rides in it, or the list of layouts to
 * choose from when none was chosen. The references the reader pointed at
 * ride in it too, broadened where they name code: a file arrives as its
 * declarations, a folder as the indexed files beneath it.
 */
object BoardPromptBuilder {

    /**
     * The earlier chat, oldest first, then the question, the references
     * the reader pointed at and the layout to use.
     */
    suspend fun buildComposePrompt(
        client: ChatClient,
        request: ComposeRequest,
        layout: BoardLayout?,
    ): String = buildString {
        // The section is left out entirely for a new chat, rather than written as an empty
        // heading.
        if (request.conversation.isNotEmpty()) {
            appendLine("Earlier in this chat, oldest first:")
            request.conversation.forEach { appendLine("- $it") }
            appendLine()
        }
        appendLine("Question: ${request.question}")
        appendReferences(client, request.refs)
        appendLine()
        // A chosen layout is named alone; otherwise every BoardLayout entry is listed and the
        // model is told to set "layout" itself.
        if (layout != null) {
            appendLine(
                "Layout: the reader chose ${layout.id} (${layout.purpose}). ${layout.guide}",
            )
        } else {
            appendLine(
                "Layout: after reading, choose the one that makes this quickest to understand, and set it as \"layout\":",
            )
            for (candidate in BoardLayout.entries) {
                appendLine("  ${candidate.id}: ${candidate.purpose}. ${candidate.guide}")
            }
        }
    }

    /**
     * The chat so far, the reader's instruction, the board as it is now
     * written as JSON, and the references the reader pointed at.
     */
    suspend fun buildRevisePrompt(client: ChatClient, request: ReviseRequest): String =
        buildString {
            if (request.conversation.isNotEmpty()) {
                appendLine("The chat so far:")
                request.conversation.forEach { appendLine("- $it") }
                appendLine()
            }
            appendLine("The reader says: ${request.instruction}")
            appendLine()
            appendLine("The board now:")
            appendLine(Json.write(request.board))
            appendReferences(client, request.refs)
        }

    /**
     * What each pointed-at piece is: a folder as its indexed files, a file
     * as its declarations, anything else as the symbol it names, with the
     * tools that read it.
     */
    private suspend fun StringBuilder.appendReferences(
        client: ChatClient,
        refs: List<ComposeRef>,
    ) {
        // Fetched once, before the loop, so every folder reference is indexed from the same
        // listing; it is fetched even when refs is empty.
        val files = client.listFiles().files
        for (ref in refs) {
            appendLine()
            when (ref.kind) {
                "folder" -> {
                    val index = FolderIndex.of(ref.path, files)
                    // An empty path is shown as the whole project.
                    val place = ref.path.ifEmpty { "(the whole project)" }
                    appendLine("The reader pointed at the folder $place, ${index.fileCount()} indexed files.")
                    for (file in index.paths()) appendLine("  $file")
                }

                "file" -> {
                    appendLine("The reader pointed at the file ${ref.path}. Its declarations:")
                    val symbols = client.symbols(ref.path)
                    // A file with no declarations still yields a line, pointing the model to
                    // read_code.
                    if (symbols.isEmpty()) appendLine("  (none indexed; read it with read_code)")
                    for (symbol in symbols) {
                        // Top-level declarations have a blank owner and print without the dot.
                        val owner = if (symbol.owner.isNotBlank()) "${symbol.owner}." else ""
                        appendLine("  ${symbol.kind} $owner${symbol.name}  lines ${symbol.startLine}–${symbol.endLine}")
                    }
                }

                else -> {
                    // A blank label falls back to the symbol, which then shows twice.
                    val name = ref.label.ifBlank { ref.symbol }
                    appendLine(
                        "The reader pointed at $name (${ref.symbol}) in ${ref.path}; find_symbol and describe_class read it.",
                    )
                }
            }
        }
        // Needs its own leading newline: with no refs the loop wrote no blank line.
        if (refs.isEmpty()) {
            appendLine("\nThe reader pointed at nothing: find what it is about with search_code and list_files.")
        }
    }
}
