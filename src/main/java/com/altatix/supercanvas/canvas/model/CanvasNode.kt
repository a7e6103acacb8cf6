package com.altatix.supercanvas.canvas.model

import com.altatix.diagram.DiagramSource

/** One element on the board. */
data class CanvasNode(
    val id: String,
    val type: CanvasNodeType,
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
    /** id of the parent node, or null for top-level. */
    val parent: String? = null,
    val text: String = "",
    val color: String? = null,
    val shape: String? = null,
    val icon: String? = null,
    val asset: String? = null,
    val source: DiagramSource? = null,
    val detail: String = "",
    val origin: CanvasOrigin = CanvasOrigin.USER,
    val path: String? = null,
    val expanded: Boolean = false,
    val kind: String? = null,
    val code: String? = null,
    val language: String? = null,
    val html: String? = null,
)
