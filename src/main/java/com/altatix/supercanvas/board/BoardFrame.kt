package com.altatix.supercanvas.board

/**
 * One frame of the board: its items and the links between them.
 */
data class BoardFrame(
    val kind: FrameKind,
    val subject: String,
    val title: String,
    val items: List<BoardItem>,
    val links: List<BoardLink>,
    val caption: String = "",
    val notes: List<String> = emptyList(),
    val stages: List<BoardStage> = emptyList(),
)
