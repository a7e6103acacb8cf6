/*
 * Holds a board's elements, connectors and optional story, and checks its structure. check stops
 * at the first broken rule by throwing IllegalArgumentException: size caps first, then each
 * element, then parent links, then connectors. The id map filled in the first element loop is read
 * by the parent and connector checks, so that loop must run first.
 */
package com.altatix.supercanvas.canvas.model

/**
 * A board: its elements, its connectors and its story.
 */
data class CanvasDocument(
    val nodes: List<CanvasNode> = emptyList(),
    val edges: List<CanvasEdge> = emptyList(),
    val story: BoardStory? = null,
) {
    /**
     * Reject anything structurally wrong, naming the bad part.
     */
    fun check() {
        require(nodes.size <= MAX_NODES && edges.size <= MAX_EDGES) {
            "A board holds up to $MAX_NODES elements and $MAX_EDGES connectors."
        }

        val byId = HashMap<String, CanvasNode>()
        for (node in nodes) {
            require(node.id.isNotBlank() && node.id.length <= 80) {
                "Every element needs an id of up to 80 characters."
            }
            // put returns the node already stored under that id, so a non-null result means the id
            // repeats.
            require(byId.put(node.id, node) == null) { "Two elements share the id ${node.id}." }
            require(
                node.width > 0.0 && node.height > 0.0 && listOf(node.x, node.y, node.width, node.height).all { it.isFinite() },
            ) { "Element ${node.id} has no size or position." }
            require(node.origin != CanvasOrigin.SOURCE || node.source != null) {
                "Element ${node.id} is from source but cites none."
            }
            // Folders and files must carry a path.
            require(node.type !in PATHS || !node.path.isNullOrBlank()) {
                "Element ${node.id} is a ${node.type.id} without a path."
            }
        }

        // Only an element whose type can hold others may be a parent.
        for (node in nodes) {
            val parentId = node.parent ?: continue
            // A parent id missing from the board gives null here, which fails just like a parent
            // whose type cannot hold others.
            require(byId[parentId]?.type?.holds == true) {
                "Element ${node.id} sits in $parentId, which is not a section or a device on this board."
            }
            // Following `parent` must come back to nothing; a cycle is refused.
            val seen = HashSet<String>()
            // The walk starts at the element itself, so a chain A→B→A fails when A is seen a
            // second time, and an element naming itself as parent fails on the second step.
            var cursor: String? = node.id
            while (cursor != null) {
                require(seen.add(cursor)) { "Section $cursor contains itself." }
                cursor = byId[cursor]?.parent
            }
        }

        val edgeIds = HashSet<String>()
        for (edge in edges) {
            // A blank id and a repeated id both fail here with the same message.
            require(edge.id.isNotBlank() && edgeIds.add(edge.id)) { "Two connectors share the id ${edge.id}." }
            require(edge.from in byId && edge.to in byId) {
                "Connector ${edge.id} joins an element that is not on this board."
            }
        }
    }

    companion object {
        const val MAX_NODES = 5000
        const val MAX_EDGES = 10000
        private val PATHS = setOf(CanvasNodeType.FOLDER, CanvasNodeType.FILE)
    }
}
