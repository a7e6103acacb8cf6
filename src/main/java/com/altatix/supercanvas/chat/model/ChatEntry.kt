package com.altatix.supercanvas.chat.model

import com.altatix.supercanvas.board.BoardStep

/**
 * One entry in the agent conversation. The `kind` tag decides which payload fields are
 * populated.
 */
data class ChatEntry(
    val id: Long,
    /** Payload tag, as a string — one of `"you"`, `"card"`, `"steps"`, `"note"`, `"reply"`, `"result"`. */
    val kind: String,

    /** YOU: the message; NOTE: the status text. */
    val text: String? = null,

    /** YOU: context chips the message was sent with. */
    val refs: List<ChatRef> = emptyList(),

    /** YOU: image attachments the message was sent with; an entry may carry several. */
    val pictures: List<ChatPicture> = emptyList(),

    /** CARD: the agent's structured clarifying questions. */
    val card: ChatCard? = null,

    /** CARD: the answers selected so far (option ids). */
    val picked: List<String> = emptyList(),

    /** STEPS: the agent's board steps. */
    val steps: List<BoardStep> = emptyList(),

    /** STEPS: the agent is still working. */
    val running: Boolean? = null,

    /** Visual tone, e.g. `"info"` or `"error"`. */
    val tone: String? = null,

    /** RESULT: the final answer. */
    val result: ChatResult? = null,
) {
    /**
     * The kind field is a plain String, so these constants are the one shared spelling of each
     * tag. Their values must stay equal to the strings listed on kind.
     */
    companion object {
        const val YOU = "you"
        const val CARD = "card"
        const val STEPS = "steps"
        const val NOTE = "note"
        const val REPLY = "reply"
        const val RESULT = "result"

        /**
         * Every tag constant belongs in this set. A new kind whose constant is left out of it will
         * be missing from KINDS.
         */
        val KINDS = setOf(YOU, CARD, STEPS, NOTE, REPLY, RESULT)

        /** Build a status [NOTE] with an `"error"` or `"info"` tone. */
        fun newNote(id: Long, text: String, isError: Boolean = false): ChatEntry =
            ChatEntry(id, NOTE, text = text, tone = if (isError) "error" else "info")
    }
}
