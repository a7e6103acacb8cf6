package com.altatix.supercanvas.compose

/** An update to the element identified by [id]. */
data class DraftUpdate(
    val id: String,
    val label: String? = null,
    val detail: String? = null,
    val section: String? = null,
    val code: String? = null
)
