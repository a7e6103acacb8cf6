package com.altatix.supercanvas.board

/**
 * What to build: the question, the frames wanted, and optional settings such as
 * [useAi], [focus] and [symbol].
 */
data class BoardRequest(
    val question: String,
    val scope: String = "",
    val kinds: List<FrameKind> = FrameKind.entries,
    val useAi: Boolean = true,
    val focus: BoardFocus? = null,
    val symbol: String? = null,
    /** Optional model override for the AI step (a model id, or null for the default). */
    val model: String? = null,
    /** Optional reasoning effort for the AI step, or null for the default. */
    val thinking: String? = null,
)
