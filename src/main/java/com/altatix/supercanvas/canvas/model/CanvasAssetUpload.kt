/*
 * Names an upload, with its media type and payload as a String rather than bytes.
 */
package com.altatix.supercanvas.canvas.model

data class CanvasAssetUpload(
    val name: String,
    val mediaType: String,
    val data: String,
)
