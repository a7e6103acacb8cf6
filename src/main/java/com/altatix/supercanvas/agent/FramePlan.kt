package com.altatix.supercanvas.agent

import com.altatix.supercanvas.board.BoardStage
import com.altatix.supercanvas.board.FrameKind

/** Planned title, caption, and optional stages for one frame. */
data class FramePlan(
    val kind: FrameKind,
    val title: String,
    val caption: String,
    val stages: List<BoardStage> = emptyList(),
)
