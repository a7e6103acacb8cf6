package com.altatix.supercanvas.canvas.model

/**
 * The outcome of a canvas save: the [version], plus an optional
 * [document] and [title].
 */
data class CanvasSave(
    val version: Long,
    val document: CanvasDocument? = null,
    val title: String? = null,
)
