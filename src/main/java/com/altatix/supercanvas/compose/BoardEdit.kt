/*
 * Describes one edit to a board: what to add as a partial draft, what to update and which ids to
 * remove, plus free-text summary and answer.
 */
package com.altatix.supercanvas.compose

data class BoardEdit(
    val summary: String = "",
    val add: BoardDraft = BoardDraft(),
    val update: List<DraftUpdate> = emptyList(),
    val remove: List<String> = emptyList(),
    val answer: String = "",
) {
    /**
     * True when the edit adds, updates or removes something; summary, answer and the draft's own
     * text fields do not count.
     */
    val changes: Boolean
        get() = add.elements.isNotEmpty() ||
                add.sections.isNotEmpty() ||
                add.connections.isNotEmpty() ||
                update.isNotEmpty() ||
                remove.isNotEmpty()
}
