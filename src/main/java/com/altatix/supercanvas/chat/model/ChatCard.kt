package com.altatix.supercanvas.chat.model

/** A question card (part [key]) with tickable [options] and the ones already
 *  [ticked]. */
data class ChatCard(
  val key: String,
  val question: String,
  val multiple: Boolean = false,
  val options: List<ChatOption> = emptyList(),
  val ticked: List<String> = emptyList(),
  /** The card's answer button text, if any. */
  val action: String? = null,
  val pictures: Boolean = false,
)
