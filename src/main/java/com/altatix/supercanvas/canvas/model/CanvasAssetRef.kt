/*
 * Links an asset id to a URL, without carrying the bytes.
 */
package com.altatix.supercanvas.canvas.model

data class CanvasAssetRef(
    val id: String,
    val url: String,
)
