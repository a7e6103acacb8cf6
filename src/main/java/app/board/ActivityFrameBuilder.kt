/*
 * Turns the function picked by a scoped code search into an activity board frame. With no selected
 * node it returns null. Otherwise it passes the node's id to the injected loader. A missing
 * diagram, or one with no nodes, gives a frame with a single declaration item and a note.
 * Otherwise each diagram node becomes an item and each edge becomes a link. Every source location
 * carries the selected id, which also serves as the frame's subject.
 */
package app.board

import com.altatix.client.response.ActivityDiagram
import com.altatix.diagram.DiagramSource
import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardItem
import com.altatix.supercanvas.board.BoardLink
import com.altatix.supercanvas.board.FrameKind

/** Builds a control-flow frame from the concrete function found by scoped code search. */
class ActivityFrameBuilder(private val diagramLoader: suspend (String) -> ActivityDiagram?)
    : FrameSource {
    override suspend fun readFrame(search: ScopedSearchResult): BoardFrame? {
        val selected = search.node
            ?: return null
        // The selected id is the only key handed to the loader. The same id is reused below as the
        // subject and as the last DiagramSource argument.
        val diagram = diagramLoader(selected.id)
        val declaration = DiagramSource(selected.file, selected.startLine, selected.endLine, selected.id)

        // Without a readable control flow the frame shows only the declaration.
        return if (diagram == null || diagram.nodes.isEmpty())
            BoardFrame(
                kind = FrameKind.ACTIVITY,
                subject = selected.id,
                title = selected.label,
                items = listOf(
                    BoardItem(selected.id, selected.label, selected.kind, selected.owner, declaration),
                ),
                links = emptyList(),
                notes = listOf("Only the declaration is available for this function."),
            )
        else {
            // Indexes the steps by id so each link can find its origin step's lines. If two steps
            // share an id, associateBy keeps the last one.
            val itemsById = diagram.nodes.associateBy { it.id }
            val items = diagram.nodes.map { step ->
                BoardItem(
                    id = step.id,
                    label = step.title.ifBlank { step.kind },
                    kind = step.kind,
                    detail = step.text,
                    source = DiagramSource(
                        diagram.file,
                        step.line,
                        step.endLine,
                        selected.id,
                    ),
                )
            }
            val links = diagram.edges.map {
                // getValue throws NoSuchElementException when an edge starts at an id that is not
                // among the diagram's nodes, so every edge must begin at a listed step. The link's
                // source spans the origin step's lines, not the target's.
                val origin = itemsById.getValue(it.from)
                BoardLink(
                    from = it.from,
                    to = it.to,
                    label = it.label.ifBlank { it.kind },
                    evidence = "Source structure",
                    source = DiagramSource(
                        diagram.file,
                        origin.line,
                        origin.endLine,
                        selected.id,
                    ),
                )
            }
            // The title and notes come from the diagram, not from the search result, unlike the
            // declaration-only frame above.
            BoardFrame(
                kind = FrameKind.ACTIVITY,
                subject = selected.id,
                title = diagram.label,
                items = items,
                links = links,
                notes = diagram.notes,
            )
        }
    }
}
