package com.altatix.supercanvas.chat.model

/**
 * A picture attached to a chat entry. [asset] is the path of the stored picture;
 * [mediaType] is its media type.
 */
data class ChatPicture(
    val asset: String,
    val name: String,
    val mediaType: String,
)
