package com.altatix.supercanvas.board

import com.altatix.diagram.DiagramSource

/** An edge between two nodes, with evidence and an optional target frame in `toFrame`. */
data class BoardLink(
    val from: String,
    val to: String,
    val label: String,
    val evidence: String,
    val source: DiagramSource,
    val toFrame: FrameKind? = null,
)
