package com.altatix.supercanvas.chat.model

/** Request to create a teaching chat with the given [title]. */
data class ChatCreate(
  val title: String = "",
)
