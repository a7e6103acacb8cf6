/*
 * Describes what a chat produced: a title, a view kind that defaults to board, and optional board,
 * draft or page references.
 */
package com.altatix.supercanvas.chat.model

import com.altatix.supercanvas.compose.BoardDraft

data class ChatResult(
    val title: String,
    val view: String = BOARD,
    val question: String = "",
    val summary: String = "",
    val boardId: String? = null,
    val draft: BoardDraft? = null,
    val pageId: String? = null,
) {
    /**
     * The view values use the same strings as ChatRun's agent names.
     */
    companion object {
        const val BOARD = "board"
        const val SCENE = "scene"
        const val PAGE = "page"
    }
}
