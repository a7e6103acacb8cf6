package com.altatix.supercanvas.board

/** The workspace, snapshot, frame kind, subject and item a question is aimed at. */
data class BoardFocus(
    val workspace: String,
    val snapshot: String?,
    val kind: FrameKind,
    val subject: String,
    val item: String,
    val question: String,
)
