package com.altatix.supercanvas.chat.model

/** One selectable answer option. */
data class ChatOption(
    val id: String,
    val label: String,
    val detail: String? = null,
    val recommended: Boolean = false,
)
