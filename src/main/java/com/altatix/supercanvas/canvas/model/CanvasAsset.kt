/*
 * Holds raw bytes with an id and media type; equality compares the byte array by reference.
 */
package com.altatix.supercanvas.canvas.model

data class CanvasAsset(
    val id: String,
    val mediaType: String,
    val bytes: ByteArray,
)
