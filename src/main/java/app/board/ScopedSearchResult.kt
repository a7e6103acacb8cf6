/*
 * Builds a search result limited to a directory scope. From a board request it lists project
 * files, runs a search and ranks the in-scope files by hit order, then keyword matches, then path.
 * When ACTIVITY frames are requested it picks one flow node, and when CLASSES frames are requested
 * it picks one symbol, breaking ties with the same hit order and keyword counts. The instance
 * keeps the scope and keywords so callers can test other paths and text.
 */
package app.board

import com.altatix.client.response.FlowNode
import com.altatix.client.response.SearchHit
import com.altatix.client.response.SymbolResponse
import com.altatix.supercanvas.board.BoardRequest
import com.altatix.supercanvas.board.FrameKind

class ScopedSearchResult(
    val scopePath: String,
    val files: List<String>,
    val node: FlowNode?,
    val symbol: SymbolResponse?,
    private val keywords: Set<String>,
) {
    /**
     * An empty scope covers every path; otherwise only the scope itself or paths under "scope/"
     * match, so "src" covers "src/a.kt" but not "srcx/a.kt".
     */
    fun coversPath(path: String): Boolean =
        scopePath.isEmpty() || path == scopePath || path.startsWith("$scopePath/")

    /**
     * Each keyword counts at most once, case-insensitively, however often it appears.
     */
    fun countKeywords(text: String): Int =
        keywords.count { text.contains(it, ignoreCase = true) }

    companion object {
        fun from(searchClient: ChatClient, request: BoardRequest): ScopedSearchResult {
            val scopePath = request.scope
            // Fails with 404 only when a non-empty scope matches no files; an empty scope yields
            // an empty list instead.
            val scopedFiles = searchClient.listFiles().files.filter { it.isInScope(scopePath) }
                .also { if (it.isEmpty() && scopePath.isNotEmpty()) throw ApiException(404, "No project files found in $scopePath.") }
            // Out-of-scope hits are dropped after asking for 20, so fewer than 20 may remain.
            val searchHits = searchClient.search(request.question, 20).hits
                .filter { it.file.isInScope(scopePath) }
            val keywords = KeywordExtractor.extractKeywords(request.question)
            // Position of each file / symbol in the search results, best hit first
            val priority = searchHits.map { it.file }.distinct()
                .mapIndexed { index, path -> path to index }.toMap()
            // Hits without a symbol id are skipped; ids never hit sort at Int.MAX_VALUE, after
            // every hit.
            val symbolPriority = searchHits.mapNotNull { it.symbolId }.distinct()
                .mapIndexed { index, id -> id to index }.toMap()
            // Example: "b.kt" at hit 0 sorts before "a.kt" with no hit; two files that were never
            // hit fall back to more keyword matches, then alphabetical path.
            val scopedFileRank = scopedFiles.sortedWith(
                rankStable(matchComparator(rankComparator(priority), keywords)),
            )
            val nodeRank = compareBy<FlowNode> { symbolPriority[it.id] ?: Int.MAX_VALUE }
            // Nodes rank by symbol hit position, then keyword matches in the label text before
            // '(', then file hit position, then keyword matches in the file path.
            val fallbackNodeRank = matchComparator(nodeRank, keywords).then(fileRankComparator(priority))
                .thenByDescending { it.file.matchesKeywordsCount(keywords) }
            // File path and start line make the minimum deterministic among otherwise equal nodes.
            val breadcrumbRank = fallbackNodeRank
                .thenBy { it.file }
                .thenBy(FlowNode::startLine)
            val activitySymbol = request.symbol?.let { symbolId -> searchClient.listFiles().nodes.find { it.id == symbolId } }
            // A requested non-class symbol wins outright; otherwise the best-ranked in-scope
            // non-class node is used, or null if there is none.
            val node = when {
                FrameKind.ACTIVITY !in request.kinds -> null
                activitySymbol != null && activitySymbol.kind != "class" -> activitySymbol
                else -> searchClient.listFiles().nodes.asSequence()
                    .filter { it.isInScope(scopePath) }.minWithOrNull(breadcrumbRank)
            }
            // A requested class is resolved through its file's symbol list.
            val backendClass = activitySymbol?.takeIf { it.kind == "class" }?.let { symbol ->
                searchClient.symbols(symbol.file).find { it.id == symbol.id }
            }
            val symbol = when {
                FrameKind.CLASSES in request.kinds && backendClass != null -> backendClass
                // The label fallback runs only with an empty scope and gives null if no ranked
                // file has a label or a matching symbol.
                FrameKind.CLASSES in request.kinds && scopePath.isEmpty() -> {
                    // Take the best ranked file that has a label and pick its matching non-callable symbol
                    val labels = searchClient.fileLabels()
                    scopedFileRank.firstOrNull(labels::containsKey)?.let { path ->
                        searchClient.symbols(path)?.asSequence()
                            ?.filter { !it.callable && it.kind == labels[path] }
                            ?.minWithOrNull(nameRank(keywords))
                    }
                }
                else -> null
            }
            return ScopedSearchResult(scopePath, scopedFileRank, node, symbol, keywords)
        }

        private fun rankStable(comparator: Comparator<String>): Comparator<String> =
            comparator.thenBy { it }

        private fun fileRankComparator(priority: Map<String, Int>): Comparator<FlowNode> =
            compareBy { priority[it.file] ?: Int.MAX_VALUE }

        private fun rankComparator(priority: Map<String, Int>): Comparator<String> =
            compareBy { priority[it] ?: Int.MAX_VALUE }

        private fun matchComparator(source: Comparator<String>, keywords: Set<String>): Comparator<String> =
            source.thenByDescending { it.matchesKeywordsCount(keywords) }

        private fun String.matchesKeywordsCount(keywords: Set<String>): Int =
            keywords.count { keyword ->
                contains(keyword, ignoreCase = true)
            }

        /**
         * Both overloads share the same erased JVM signature, so this one needs a distinct name.
         */
        @JvmName("nodeMatchComparator")
        private fun matchComparator(source: Comparator<FlowNode>, keywords: Set<String>): Comparator<FlowNode> =
            source.thenByDescending { it.label.substringBefore('(').matchesKeywordsCount(keywords) }

        /**
         * Higher keyword match count first, then earlier start line.
         */
        private fun nameRank(keywords: Set<String>): Comparator<SymbolResponse> =
            compareByDescending<SymbolResponse> { it.name.matchesKeywordsCount(keywords) }
                .thenBy { it.startLine }

        private fun String.isInScope(scopePath: String): Boolean =
            scopePath.isEmpty() || this == scopePath || startsWith("$scopePath/")

        /**
         * Class nodes are excluded, so the node fallback never returns a class.
         */
        private fun FlowNode.isInScope(scopePath: String): Boolean =
            file.isInScope(scopePath) && kind != "class"
    }
}
