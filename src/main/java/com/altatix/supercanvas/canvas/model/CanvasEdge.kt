package com.altatix.supercanvas.canvas.model

import com.altatix.diagram.DiagramSource

/**
 * from and to name element ids; CanvasDocument.check refuses ids not on the board.
 */
data class CanvasEdge(
    val id: String,
    val from: String,
    val to: String,
    val label: String = "",
    val origin: CanvasOrigin = CanvasOrigin.USER,
    val evidence: String? = null,
    /** Where this connector came from, if anywhere. */
    val source: DiagramSource? = null,
    /** What that source says about this connector. */
    val claim: String? = null,
)
