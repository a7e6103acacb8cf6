package com.altatix.supercanvas.board

/** A titled stage of a frame with its items. */
data class BoardStage(
    val title: String,
    val items: List<String>,
)
