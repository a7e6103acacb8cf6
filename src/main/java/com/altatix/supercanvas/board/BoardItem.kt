package com.altatix.supercanvas.board

import com.altatix.diagram.DiagramSource

/** A node on the board. */
data class BoardItem(
    val id: String,
    val label: String,
    val kind: String,
    val detail: String,
    val source: DiagramSource,
)
