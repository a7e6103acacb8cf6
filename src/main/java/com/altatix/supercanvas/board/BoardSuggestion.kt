package com.altatix.supercanvas.board

/**
 * Suggested folders and frame kinds for a board.
 *
 * [kinds] lists the available kinds of panels; [suggested] lists the ones recommended among them.
 */
data class BoardSuggestion(
    /** Folders, e.g. app, server. */
    val folders: List<String>,
    /** Kinds of panels that can be drawn. */
    val kinds: List<FrameKind>,
    /** Kinds of panels that are suggested. */
    val suggested: List<FrameKind>,
)
