/*
 * Holds a title and a CanvasDocument; both have defaults, so CanvasSceneRequest() is a valid empty
 * request.
 */
package com.altatix.supercanvas.scene

import com.altatix.supercanvas.canvas.model.CanvasDocument

data class CanvasSceneRequest(
    val title: String = "",
    val document: CanvasDocument = CanvasDocument()
)
