/*
 * Pairs an instruction with a version, plus optional model, thinking and conversation lines.
 */
package com.altatix.supercanvas.page.model

data class PageChange(
    val instruction: String,
    val version: Long,
    val model: String? = null,
    val thinking: String? = null,
    val conversation: List<String> = emptyList(),
)
