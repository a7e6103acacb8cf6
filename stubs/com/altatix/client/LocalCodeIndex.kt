// Stand-in for the code index, the app's server that parses code. Files and bytes come from the
// folder; symbols, flow nodes, diagrams and known calls come from an index file (JSON) the user
// writes beside it; search ranks symbols and paths by the query's words.
package com.altatix.client

import app.board.ChatClient
import app.board.ClassIndex
import app.board.InfrastructureIndex
import app.board.ProjectStore
import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.ClassBox
import com.altatix.client.response.ClassDiagram
import com.altatix.client.response.ClassRelation
import com.altatix.client.response.ClassResponse
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.FileListing
import com.altatix.client.response.FlowNode
import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.SearchHit
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.WorkspaceStatus
import com.altatix.scene.evidence.EvidenceKind
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile

class LocalCodeIndex(folder: Path, private val indexFile: Path?) : ChatClient, ClassIndex, ProjectStore, InfrastructureIndex {

    /** A call the index knows: one symbol calling another. */
    data class Call(val from: String, val to: String)

    /** The index file's form. */
    data class IndexData(
        val symbols: List<SymbolResponse> = emptyList(),
        val nodes: List<FlowNode> = emptyList(),
        val activities: Map<String, ActivityDiagram> = emptyMap(),
        val classes: List<ClassBox> = emptyList(),
        val relations: List<ClassRelation> = emptyList(),
        val databases: List<DatabaseDiagram> = emptyList(),
        val infrastructure: List<InfraDiagram> = emptyList(),
        val calls: List<Call> = emptyList(),
    )

    private val root: Path = folder.toAbsolutePath().normalize()

    private fun data(): IndexData =
        indexFile?.takeIf { Files.exists(it) }?.let { Json.mapper.readValue(it.toFile(), IndexData::class.java) } ?: IndexData()

    override fun status(): WorkspaceStatus {
        val snapshot = indexFile?.takeIf { Files.exists(it) }?.let { "${Files.getLastModifiedTime(it).toMillis()}-${Files.size(it)}" }
        return WorkspaceStatus(root.toString(), snapshot)
    }

    override fun rootPath(): Path = root

    override fun listFiles(): FileListing {
        val files = Files.walk(root).use { paths ->
            paths.filter { it.isRegularFile() && root.relativize(it).none { part -> part.toString().startsWith(".") } }
                .map { root.relativize(it).joinToString("/") }
                .sorted().toList()
        }
        return FileListing(files, data().nodes)
    }

    override fun search(query: String, limit: Int): SearchResponse {
        val words = query.lowercase().split(Regex("[^\\p{L}\\p{N}_]+")).filter { it.length > 1 }.toSet()
        fun score(text: String) = words.count { text.lowercase().contains(it) }
        val symbols = data().symbols.map { SearchHit(it.file, it.id, it.startLine, 2.0 * score(it.name) + score(it.file)) }
        val files = listFiles().files.map { SearchHit(it, null, null, score(it).toDouble()) }
        return SearchResponse((symbols + files).filter { it.score > 0 }.sortedByDescending { it.score }.take(limit))
    }

    override fun symbols(path: String): List<SymbolResponse> = data().symbols.filter { it.file == path }

    override fun fileLabels(): Map<String, String> =
        data().symbols.filter { !it.callable }.groupBy { it.file }.mapValues { (_, symbols) -> symbols.first().kind }

    override fun fetchClass(id: String): ClassResponse? =
        data().classes.firstOrNull { it.id == id }?.let { ClassResponse(it.id, it.name, it.members) }

    override fun fetchBytes(path: String): ByteArray {
        val file = root.resolve(path).normalize()
        require(file.startsWith(root) && file.isRegularFile()) { "$path is not a file of this folder." }
        return Files.readAllBytes(file)
    }

    override fun loadClassDiagram(path: String, focus: String?): ClassDiagram? {
        val index = data()
        val classes = if (focus != null) {
            val related = index.relations.filter { it.from == focus || it.to == focus }.flatMap { listOf(it.from, it.to) }.toSet() + focus
            index.classes.filter { it.id in related }
        } else {
            index.classes.filter { path.isEmpty() || it.file == path || it.file.startsWith("$path/") }
        }
        if (classes.isEmpty()) return null
        val ids = classes.map { it.id }.toSet()
        return ClassDiagram(classes, index.relations.filter { it.from in ids && it.to in ids })
    }

    override fun schemaNameFor(file: String): String? =
        data().databases.firstOrNull { db -> db.tables.any { it.file == file } }?.schema

    override fun loadDatabaseDiagram(schema: String): DatabaseDiagram? = data().databases.firstOrNull { it.schema == schema }

    override fun resolveModuleDir(file: String): String? {
        val dir = file.substringBeforeLast('/', "")
        return data().infrastructure.firstOrNull { it.dir == dir }?.dir
    }

    override fun loadDiagram(dir: String): InfraDiagram? = data().infrastructure.firstOrNull { it.dir == dir }

    /** A function's control flow; one the index does not hold shows as its declaration alone. */
    fun readActivity(id: String): ActivityDiagram {
        val index = data()
        index.activities[id]?.let { return it }
        val node = index.nodes.firstOrNull { it.id == id }
        return ActivityDiagram(node?.file.orEmpty(), node?.label ?: id, supported = false, startLine = node?.startLine ?: 1, endLine = node?.endLine ?: 1)
    }

    /**
     * A claimed call stands when the index lists a call from a symbol inside the lines one block
     * cites to a symbol inside the lines the other cites; a link whose blocks cite no lines gets no
     * answer.
     */
    fun lookupEvidence(request: EvidenceRequest): List<LinkEvidence> {
        val index = data()
        val declared = index.symbols.map { Triple(it.id, it.file, it.startLine..it.endLine) } +
            index.nodes.map { Triple(it.id, it.file, it.startLine..it.endLine) }
        val blocks = request.blocks.associateBy { it.id }
        fun within(blockId: String): Set<String>? {
            val source = blocks[blockId]?.source ?: return null
            return declared.filter { (_, file, lines) -> file == source.file && lines.first >= source.startLine && lines.last <= source.endLine }
                .map { it.first }.toSet()
        }
        return request.links.mapNotNull { link ->
            val from = within(link.from) ?: return@mapNotNull null
            val to = within(link.to) ?: return@mapNotNull null
            if (index.calls.any { it.from in from && it.to in to }) LinkEvidence(link.id, EvidenceKind.CONFIRMED)
            else LinkEvidence(link.id, EvidenceKind.INFERRED, "the index has no call from the lines ${link.from} cites to those ${link.to} cites.")
        }
    }
}
