package app.board

import com.altatix.supercanvas.canvas.model.CanvasNode

// Orders nodes by their rank in the given map.
class NodeIntComparator(private val ranks: Map<String, Int>) : Comparator<CanvasNode> {
    /**
     * getValue throws NoSuchElementException when a node id has no rank, so every compared node
     * needs an entry in ranks.
     */
    override fun compare(a: CanvasNode, b: CanvasNode): Int =
        compareValues(ranks.getValue(a.id), ranks.getValue(b.id))
}

// Orders nodes by the second value of their coordinates.
class NodeSecondComparator(private val positions: Map<String, Pair<Double, Double>>) : Comparator<CanvasNode> {
    override fun compare(a: CanvasNode, b: CanvasNode): Int =
        compareValues(coordinatesOf(positions, a).second, coordinatesOf(positions, b).second)
}

// Orders nodes by the first value of their coordinates.
class NodeFirstComparator(private val positions: Map<String, Pair<Double, Double>>) : Comparator<CanvasNode> {
    /**
     * Equal first values compare as 0, and the second value is never consulted.
     */
    override fun compare(a: CanvasNode, b: CanvasNode): Int =
        compareValues(coordinatesOf(positions, a).first, coordinatesOf(positions, b).first)
}
