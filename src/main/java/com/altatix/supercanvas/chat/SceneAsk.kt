package com.altatix.supercanvas.chat

/** A request for a scene: the [goal] with optional references, model, thinking and conversation. */
data class SceneAsk(
    val goal: String,
    val refs: List<String> = emptyList(),
    val model: String? = null,
    val thinking: String? = null,
    val conversation: List<String> = emptyList(),
)
