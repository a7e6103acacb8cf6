/*
 * Bundles a canvas document with free-text fields and a conversation list; every field has a
 * default, so a no-argument instance is valid, and model and thinking stay null unless given.
 */
package com.altatix.supercanvas.scene

import com.altatix.supercanvas.canvas.model.CanvasDocument

data class CanvasDirectRequest(
    val title: String = "",
    val document: CanvasDocument = CanvasDocument(),
    val goal: String = "",
    val model: String? = null,
    val thinking: String? = null,
    val conversation: List<String> = emptyList()
)
