package com.altatix.supercanvas.chat.model

/**
 * Short overview of a chat.
 */
data class ChatSummary(
    val id: String,
    val title: String,
    val state: ChatState,
    val made: ChatResult?,
    val createdAt: Long,
    val updatedAt: Long,
)
