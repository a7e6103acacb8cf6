/*
 * Builds a board suggestion from the client's file index and an optional search. Folders come from
 * the directories of search hits. The offered frame kinds come from file extensions anywhere in
 * the index. The suggested frames are the offered kinds that the hits support.
 */
package app.board

import com.altatix.supercanvas.board.BoardSuggestion
import com.altatix.supercanvas.board.FrameKind

object BoardSuggester {
    fun suggest(client: ChatClient, query: String): BoardSuggestion {
        val index = client.listFiles()
        val files = index.files
        // A blank query skips the search, so searchResult stays null and no folders are suggested.
        val searchResult = if (query.isBlank()) null else client.search(query, limit = 20)

        // Each hit's parent path is taken, and root-level files give "" and are dropped, for
        // example "a/b/C.kt", "a/b/D.kt", "E.kt" give ["a/b"]. At most four distinct folders are
        // kept, in hit order.
        val defaultModules = searchResult
            ?.hits
            ?.map { hit -> hit.file.substringBeforeLast('/', missingDelimiterValue = "") }
            .orEmpty()
            .filter { module -> module.isNotEmpty() }
            .distinct()
            .take(4)

        // ACTIVITY and CLASSES are always first, so the take(2) fallback below always yields
        // exactly those two.
        val baseFrames = buildList {
            add(FrameKind.ACTIVITY)
            add(FrameKind.CLASSES)
            if (files.any { file -> file.endsWith(".sql", ignoreCase = true) }) add(FrameKind.DATABASE)
            if (files.any { file -> file.endsWith(".tf", ignoreCase = true) }) add(FrameKind.INFRASTRUCTURE)
        }

        val hitFiles = searchResult?.hits.orEmpty().map { hit -> hit.file }

        // Keep the frames the search hits back up; otherwise fall back to the first two.
        val recommendedFrames = baseFrames.filter { frame ->
            when (frame) {
                // With no search or no hits, these two stay; otherwise they need at least one hit
                // with a symbolId.
                FrameKind.ACTIVITY, FrameKind.CLASSES -> searchResult == null || searchResult.hits.isEmpty() || searchResult.hits.any { hit -> hit.symbolId != null }
                FrameKind.DATABASE -> hitFiles.any { file -> file.endsWith(".sql", ignoreCase = true) }
                FrameKind.INFRASTRUCTURE -> hitFiles.any { file -> file.endsWith(".tf", ignoreCase = true) }
            }
        }.ifEmpty {
            baseFrames.take(2)
        }

        return BoardSuggestion(
            folders = defaultModules,
            kinds = baseFrames,
            suggested = recommendedFrames
        )
    }
}
