/*
 * A saved chat: a version number, its entries and an optional title.
 */
package com.altatix.supercanvas.chat.model

data class ChatSave(
    val version: Long,
    val entries: List<ChatEntry>,
    val title: String? = null,
)
