package com.altatix.supercanvas.chat.model

/**
 * A resolved context chip pointing at a [path], optionally at a [symbol] inside it.
 */
data class ChatRef(
    val kind: String,
    val label: String,
    val path: String,
    val symbol: String? = null,
    /** The source line the ref resolved to, if any. */
    val line: Int? = null,
)
