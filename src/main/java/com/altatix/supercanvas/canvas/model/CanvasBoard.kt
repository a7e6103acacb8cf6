/*
 * A CanvasDocument with its workspace, title, Long version and Long creation and update values.
 */
package com.altatix.supercanvas.canvas.model

data class CanvasBoard(
    val id: String,
    val workspace: String,
    val title: String,
    val document: CanvasDocument,
    val version: Long,
    val createdAt: Long,
    val updatedAt: Long,
)
