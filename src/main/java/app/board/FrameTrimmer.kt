/*
 * Shrinks a board frame to the items whose labels best match the scope's keywords. It drops links
 * that lose an endpoint or fall outside the scope, and adds a note counting what was removed.
 */
package app.board

import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardItem

/** Keeps a frame compact by limiting it to its best-matching items. */
object FrameTrimmer {
    private const val MAX_FRAME_ITEMS = 24

    fun trimFrame(frame: BoardFrame, scope: ScopedSearchResult): BoardFrame {
        // The sort is stable, so items with equal keyword counts keep their frame order when the
        // list is cut at the cap.
        val selected = frame.items.sortedWith(LabelComparator(scope)).take(MAX_FRAME_ITEMS)
        val selectedIds = selected.mapTo(mutableSetOf()) { it.id }
        // Surviving items keep their frame order, not their ranking.
        val items = frame.items.filter { it.id in selectedIds }
        val links = frame.links.filter {
            it.from in selectedIds && it.to in selectedIds && scope.coversPath(it.source.file)
        }
        val omittedItems = frame.items.size - items.size
        return frame.copy(
            items = items,
            links = links,
            notes = frame.notes + buildList {
                // For example, 30 items leave 6 omitted. The note is added even when only links
                // were dropped.
                if (omittedItems > 0 || links.size < frame.links.size) {
                    add(
                        "$omittedItems items and ${frame.links.size - links.size} relationships outside this overview. " +
                            "Open the full diagram to inspect them."
                    )
                }
            }
        )
    }

    private class LabelComparator(private val scope: ScopedSearchResult) : Comparator<BoardItem> {
        /**
         * b is counted before a, so higher keyword counts sort first.
         */
        override fun compare(a: BoardItem, b: BoardItem): Int = compareValues(
            scope.countKeywords(b.label),
            scope.countKeywords(a.label)
        )
    }
}
