// Stand-in for the code index's client library: the answers the index gives.
package com.altatix.client.response

data class WorkspaceStatus(val root: String, val snapshot: String?)

data class FileListing(val files: List<String> = emptyList(), val nodes: List<FlowNode> = emptyList())

data class FlowNode(
    val id: String,
    val label: String,
    val kind: String,
    val file: String,
    val startLine: Int,
    val endLine: Int = startLine,
    val owner: String = "",
)

data class SymbolResponse(
    val id: String,
    val name: String,
    val kind: String,
    val file: String = "",
    val owner: String = "",
    val startLine: Int = 1,
    val endLine: Int = startLine,
    val callable: Boolean = false,
)

data class SearchHit(val file: String, val symbolId: String? = null, val line: Int? = null, val score: Double = 0.0)

data class SearchResponse(val hits: List<SearchHit>)

data class CodeLocation(val file: String, val startLine: Int, val endLine: Int = startLine, val label: String = "")

data class ActivityStep(
    val id: String,
    val kind: String,
    val title: String = "",
    val text: String = "",
    val line: Int,
    val endLine: Int = line,
)

data class ActivityEdge(val from: String, val to: String, val label: String = "", val kind: String = "flow")

data class ActivityDiagram(
    val file: String,
    val label: String,
    val nodes: List<ActivityStep> = emptyList(),
    val edges: List<ActivityEdge> = emptyList(),
    val notes: List<String> = emptyList(),
    val supported: Boolean = true,
    val language: String = "",
    val startLine: Int = 1,
    val endLine: Int = startLine,
)

data class ClassMember(val id: String = "", val visibility: String = "public", val signature: String = "")

data class ClassBox(
    val id: String,
    val name: String,
    val kind: String = "class",
    val signature: String = "",
    val members: List<ClassMember> = emptyList(),
    val external: Boolean = false,
    val file: String,
    val line: Int,
    val endLine: Int = line,
)

data class ClassRelation(val from: String, val to: String, val kind: String, val file: String, val line: Int)

data class ClassDiagram(
    val classes: List<ClassBox> = emptyList(),
    val relations: List<ClassRelation> = emptyList(),
    val omitted: Int = 0,
    val skippedFiles: Int = 0,
)

data class ClassResponse(val id: String, val name: String, val members: List<ClassMember>?)

data class DatabaseColumn(val name: String, val type: String = "")

data class DatabaseTable(
    val id: String,
    val name: String,
    val file: String,
    val line: Int,
    val endLine: Int = line,
    val columns: List<DatabaseColumn> = emptyList(),
)

data class DatabaseEdge(
    val from: String,
    val to: String,
    val columns: List<String> = emptyList(),
    val source: String = "declared",
    val file: String,
    val line: Int,
)

data class DatabaseDiagram(
    val schema: String = "",
    val tables: List<DatabaseTable> = emptyList(),
    val edges: List<DatabaseEdge> = emptyList(),
    val notes: List<String> = emptyList(),
)

data class InfraNode(
    val id: String,
    val name: String,
    val kind: String,
    val type: String = "",
    val file: String,
    val line: Int,
    val endLine: Int = line,
)

data class InfraEdge(val from: String, val to: String, val label: String = "", val kind: String = "", val file: String, val line: Int)

data class InfraDiagram(
    val dir: String = "",
    val nodes: List<InfraNode> = emptyList(),
    val edges: List<InfraEdge> = emptyList(),
    val notes: List<String> = emptyList(),
)
