package com.altatix.supercanvas.compose

/** A source location: a file, its first line and an optional last line. */
data class DraftSource(val file: String, val line: Int, val end: Int? = null) {
    val last: Int get() = end ?: line
}
