package com.altatix.supercanvas.canvas.model

/** Compact preview of a canvas with ABSOLUTE box positions (a node nested in a parent
 *  arrives with its ancestors' offsets added). */
data class CanvasPreviewBox(
    val type: String,
    /** absolute board-space position (parent offsets folded in). */
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
    val color: String? = null,
    val shape: String? = null,
) {
    companion object {
        /** upper bound on the number of boxes in a preview. */
        const val MOST: Int = 300

        /**
         * Boxes for the [MOST] largest nodes of [doc], in document order with holders first.
         */
        fun buildPreviews(doc: CanvasDocument): List<CanvasPreviewBox> {
            val nodes = doc.nodes
            val byId = nodes.associateBy { it.id }
            // Largest area first; at most MOST boxes survive, and equal areas keep document order
            // because the sort is stable.
            val kept = nodes.sortedByDescending { it.width * it.height }
                .take(MOST)
                .toSet()
            val ordered = nodes.filter { it in kept }
                .sortedBy { if (it.type.holds) 0 else 1 }
            return ordered.map { n ->
                val (ax, ay) = absolutePosition(byId, n)
                CanvasPreviewBox(n.type.id, ax, ay, n.width, n.height, n.color, n.shape)
            }
        }

        /** ancestors' offsets folded in (visited-set bounds a malformed cycle). */
        private fun absolutePosition(
            byId: Map<String, CanvasNode>,
            node: CanvasNode,
        ): Pair<Double, Double> {
            var ax = node.x
            var ay = node.y
            var parentId = node.parent
            val seen = HashSet<String>()
            // A repeated id ends the walk; a missing parent stops it with the offsets gathered so
            // far. E.g. (10,5) inside a section at (100,200) gives (110,205).
            while (parentId != null && seen.add(parentId)) {
                val p = byId[parentId] ?: break
                ax += p.x
                ay += p.y
                parentId = p.parent
            }
            return ax to ay
        }
    }
}
