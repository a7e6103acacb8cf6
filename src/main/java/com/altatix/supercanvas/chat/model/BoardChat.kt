package com.altatix.supercanvas.chat.model

/**
 * One teaching chat with its entries, state and version.
 */
data class BoardChat(
  val id: String,
  val workspace: String,
  val title: String,
  val entries: List<ChatEntry>,
  val state: ChatState,
  /** Present only while the chat is live. */
  val live: ChatLive?,
  val version: Long,
  val createdAt: Long,
  val updatedAt: Long,
) {
  /** One past the highest entry id already on the chat (1 when there are none).
   *  Ids may have holes; this is not a dense count. */
  val nextEntry: Long get() = (entries.maxOfOrNull { it.id } ?: 0L) + 1L
}
