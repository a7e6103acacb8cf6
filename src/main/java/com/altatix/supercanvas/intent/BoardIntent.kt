package com.altatix.supercanvas.intent

/**
 * Resolved outcome of a board message; only [kind] lacks a default.
 */
data class BoardIntent(
    val kind: IntentKind,
    val reply: String = "",
    val view: String? = null,
    val why: String = "",
    val code: Boolean? = null,
) {
    companion object {
        /** An [IntentKind.EXPLAIN] intent with every other field left at its default. */
        val EXPLAIN = BoardIntent(kind = IntentKind.EXPLAIN)
    }
}
