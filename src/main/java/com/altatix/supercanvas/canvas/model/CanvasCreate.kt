package com.altatix.supercanvas.canvas.model

/**
 * Every field has a default, so this can be built with no arguments.
 */
data class CanvasCreate(
    val title: String = "",
    /**
     * A template to seed a brand-new board from.
     */
    val template: String? = null,
    /**
     * A document to seed a brand-new board with.
     */
    val document: CanvasDocument? = null,
)
