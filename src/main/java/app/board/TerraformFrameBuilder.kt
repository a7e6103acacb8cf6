/*
 * Builds an infrastructure board frame from the first Terraform file in a search scope. The loader
 * resolves that file's module directory and loads its diagram, whose nodes and edges become board
 * items and links. If any step finds nothing, the result is null and no frame is produced.
 */
package app.board

import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.InfraEdge
import com.altatix.client.response.InfraNode
import com.altatix.diagram.DiagramSource
import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardItem
import com.altatix.supercanvas.board.BoardLink
import com.altatix.supercanvas.board.FrameKind

class TerraformFrameBuilder(private val loader: InfrastructureIndex) : FrameSource {
    override suspend fun readFrame(scope: ScopedSearchResult): BoardFrame? {
        // Only the first path ending in .tf, in any letter case, is used; with none, no frame is
        // built.
        val tfFile = scope.files.firstOrNull { it.endsWith(".tf", ignoreCase = true) } ?: return null
        val dir = loader.resolveModuleDir(tfFile) ?: return null
        val diagram = loader.loadDiagram(dir) ?: return null
        val kind = FrameKind.INFRASTRUCTURE
        val sourceLabel = dir.ifEmpty { "Terraform configuration" }
        // Only nodes declared in files covered by the subject are shown; edges are kept as-is.
        val nodes = diagram.nodes
            .filter { scope.coversPath(it.file) }
            .map { node -> BoardItem(node.id, node.name, node.kind, node.type, DiagramSource(node.file, node.line, node.endLine)) }
        // A blank edge label falls back to the edge kind, so label " " with kind "depends" shows
        // "depends".
        val edges = diagram.edges.map { edge -> BoardLink(edge.from, edge.to, edge.label.ifBlank { edge.kind }, "Terraform configuration", DiagramSource(edge.file, edge.line)) }
        return BoardFrame(kind, dir, sourceLabel, nodes, edges, notes = diagram.notes)
    }
}
