/*
 * Builds a database-schema board frame from the first SQL file in a search scope. The schema name
 * comes from the scope path or from the project store. Tables inside the scope become items, edges
 * become links, and the diagram's notes are passed through.
 */
package app.board

import com.altatix.diagram.DiagramSource
import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardItem
import com.altatix.supercanvas.board.BoardLink
import com.altatix.supercanvas.board.FrameKind

class DatabaseFrameLoader(private val source: ProjectStore) : FrameSource {
    override suspend fun readFrame(scope: ScopedSearchResult): BoardFrame? {
        // The suffix check ignores case, so "init.SQL" matches. A scope with no SQL file yields no
        // frame.
        val file = scope.files.firstOrNull { it.endsWith(".sql", ignoreCase = true) } ?: return null
        // An explicit scope path other than the SQL file itself names the schema directly.
        val schema = if (scope.scopePath.isNotEmpty() && file != scope.scopePath) {
            scope.scopePath
        } else {
            // Otherwise the store maps the file to a schema name, and an unknown file yields no
            // frame.
            source.schemaNameFor(file) ?: return null
        }
        val diagram = source.loadDatabaseDiagram(schema) ?: return null
        // Column detail lines read "name  type" with two spaces. Link labels join the edge's
        // columns with commas, and edges whose source is "name" are marked as inferred.
        return BoardFrame(
            kind = FrameKind.DATABASE,
            subject = schema,
            title = schema.ifEmpty { "Database schema" },
            items = diagram.tables.filter { scope.coversPath(it.file) }.map { table ->
                BoardItem(
                    id = table.id,
                    label = table.name,
                    kind = "table",
                    detail = table.columns.joinToString("\n") { "${it.name}  ${it.type}" },
                    source = DiagramSource(table.file, table.line, table.endLine)
                )
            },
            links = diagram.edges.map { edge ->
                BoardLink(
                    from = edge.from,
                    to = edge.to,
                    label = edge.columns.joinToString(),
                    evidence = if (edge.source == "name") "Inferred from column name" else "Declared foreign key",
                    source = DiagramSource(edge.file, edge.line)
                )
            },
            notes = diagram.notes
        )
    }
}
