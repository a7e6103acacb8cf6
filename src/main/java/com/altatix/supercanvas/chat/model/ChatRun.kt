/*
 * Describes one request to a named agent: its question, plus optional layout, references, model
 * and thinking settings.
 */
package com.altatix.supercanvas.chat.model

data class ChatRun(
    val agent: String,
    val question: String,
    val layout: String? = null,
    val refs: List<ChatRef> = emptyList(),
    val model: String? = null,
    val thinking: String? = null,
) {
    /**
     * Testing membership in AGENTS tells these three names from any other string.
     */
    companion object {
        const val BOARD = "board"
        const val SCENE = "scene"
        const val PAGE = "page"

        /** The known agent names. */
        val AGENTS: Set<String> = setOf(BOARD, SCENE, PAGE)
    }
}
