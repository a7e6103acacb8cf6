package com.altatix.supercanvas.board

/**
 * The board behind an answer, made of frames.
 */
data class ExplanationBoard(
    val question: String,
    val scope: String,
    /** The workspace the board belongs to. */
    val workspace: String,
    /** Snapshot id when known; null otherwise. */
    val snapshot: String?,
    val frames: List<BoardFrame>,
    val summary: String,
    /** Whether the answer came from the AI. */
    val ai: Boolean,
    val notes: List<String>,
    val version: Int = 1,
)
