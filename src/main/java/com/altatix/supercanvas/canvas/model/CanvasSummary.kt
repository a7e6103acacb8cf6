package com.altatix.supercanvas.canvas.model

/**
 * A trimmed-down canvas record, enough to label and compare canvases
 * without carrying the whole document around.
 */
data class CanvasSummary(
    val id: String,
    val title: String,
    val elements: Int,
    val createdAt: Long,
    val updatedAt: Long,
    /** Preview boxes of the canvas; empty by default. */
    val preview: List<CanvasPreviewBox> = emptyList(),
    /** Whether this canvas holds a scene. */
    val scene: Boolean = false,
)
