/*
 * Builds a class-diagram board frame by asking the class index for a diagram around the scope path
 * and optional focused symbol. Non-external classes inside the scope become items, relations
 * become links, and omission counts become a note.
 */
package app.board

import com.altatix.diagram.DiagramSource
import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardItem
import com.altatix.supercanvas.board.BoardLink
import com.altatix.supercanvas.board.FrameKind

class ClassFrameLoader(private val client: ClassIndex) : FrameSource {
    override suspend fun readFrame(scope: ScopedSearchResult): BoardFrame? {
        val focus = scope.symbol
        // With neither a focused symbol nor a scope path there is nothing to anchor the diagram,
        // so no frame is produced.
        if (focus == null && scope.scopePath.isEmpty()) return null
        val diagram = client.loadClassDiagram(scope.scopePath, focus?.id) ?: return null
        // Each item's detail is the class signature, then one line per member giving its
        // visibility and signature.
        val items = diagram.classes
            .filter { !it.external && scope.coversPath(it.file) }
            .map { classBox ->
                BoardItem(
                    id = classBox.id,
                    label = classBox.name,
                    kind = classBox.kind,
                    detail = listOf(classBox.signature)
                        .plus(classBox.members.map { "${it.visibility} ${it.signature}" })
                        .joinToString("\n"),
                    source = DiagramSource(classBox.file, classBox.line, classBox.endLine, classBox.id)
                )
            }
        val links = diagram.relations.map { relation ->
            BoardLink(
                from = relation.from,
                to = relation.to,
                label = relation.kind,
                evidence = "Declared type reference",
                source = DiagramSource(relation.file, relation.line)
            )
        }
        // The subject is "focus:<id>" when a symbol is focused and otherwise the scope path. The
        // title falls back to the last path segment, so "src/app/board" gives "board".
        return BoardFrame(
            kind = FrameKind.CLASSES,
            subject = focus?.let { "focus:${it.id}" } ?: scope.scopePath,
            title = focus?.name ?: scope.scopePath.substringAfterLast('/'),
            items = items,
            links = links,
            notes = buildList {
                // The note appears only when some types were omitted or some files were skipped.
                if (diagram.omitted + diagram.skippedFiles > 0) {
                    add(
                        "Class diagram omitted ${diagram.omitted} types and skipped ${diagram.skippedFiles} files. " +
                            "Narrow the scope to inspect them."
                    )
                }
            }
        )
    }
}
