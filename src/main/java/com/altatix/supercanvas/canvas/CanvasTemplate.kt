/*
 * Pairs a ready-made CanvasDocument with display text; category defaults to "Basic".
 */
package com.altatix.supercanvas.canvas

import com.altatix.supercanvas.canvas.model.CanvasDocument

data class CanvasTemplate(
    val id: String,
    val title: String,
    val description: String,
    val document: CanvasDocument,
    val category: String = "Basic",
)
