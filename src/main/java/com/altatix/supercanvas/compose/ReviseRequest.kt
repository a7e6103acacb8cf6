package com.altatix.supercanvas.compose

/**
 * A request to revise the [board] according to [instruction], with [refs],
 * an optional [model] and [thinking] setting, and the [conversation] so far.
 */
data class ReviseRequest(
    val instruction: String,
    val board: BoardSnapshot = BoardSnapshot(),
    val refs: List<ComposeRef> = emptyList(),
    val model: String? = null,
    val thinking: String? = null,
    val conversation: List<String> = emptyList()
)
