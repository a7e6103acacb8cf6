package com.altatix.supercanvas.chat.model

import com.altatix.supercanvas.canvas.model.CanvasDocument

/** A board shown in the conversation, optionally tied to an [entry] id; [view]
 *  tells which rendering of that entry it is. */
data class ChatBoard(
  val entry: Long? = null,
  val title: String,
  val document: CanvasDocument,
  /** Which view of the entry this is; "board" by default. */
  val view: String = "board",
)
