package com.altatix.supercanvas.chat

/**
 * A request for a web page: the [goal], optional references, model,
 * thinking setting, current page and prior conversation.
 */
data class PageAsk(
    val goal: String,
    val refs: List<String> = emptyList(),
    val model: String? = null,
    val thinking: String? = null,
    val current: String? = null,
    val conversation: List<String> = emptyList(),
)
