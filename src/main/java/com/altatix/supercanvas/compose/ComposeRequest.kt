package com.altatix.supercanvas.compose

/**
 * What the arranger is asked to lay out. `model` picks which model to ask; `thinking` is the
 * requested effort. Both may be null.
 */
data class ComposeRequest(
    val question: String,
    val layout: String? = null,         // optional free-form layout direction
    val refs: List<ComposeRef> = emptyList(),
    val model: String? = null,
    val thinking: String? = null,
    val conversation: List<String> = emptyList(),
)
