/*
 * Models one event as a type string plus optional payload fields; the companion factories each
 * pair a fixed type with its one matching field and leave the others null.
 */
package com.altatix.supercanvas.board

import com.altatix.supercanvas.compose.BoardDraft
import com.altatix.supercanvas.compose.BoardEdit
import com.altatix.supercanvas.compose.DraftSketch

/** One event carrying a step, board, draft, sketch, edit or error. */
data class BoardEvent(
    val type: String,
    val step: BoardStep? = null,
    val board: ExplanationBoard? = null,
    val draft: BoardDraft? = null,
    val edit: BoardEdit? = null,
    val message: String? = null,
    val status: Int? = null,
    val sketch: DraftSketch? = null,
) {
    /**
     * Building events through these factories keeps the type string and the filled field in
     * agreement, which the public constructor does not enforce.
     */
    companion object {
        fun stepEvent(step: BoardStep): BoardEvent =
            BoardEvent(type = "step", step = step)

        fun boardEvent(board: ExplanationBoard): BoardEvent =
            BoardEvent(type = "board", board = board)

        fun draftEvent(draft: BoardDraft): BoardEvent =
            BoardEvent(type = "draft", draft = draft)

        fun sketchEvent(sketch: DraftSketch): BoardEvent =
            BoardEvent(type = "sketch", sketch = sketch)

        fun editEvent(edit: BoardEdit): BoardEvent =
            BoardEvent(type = "edit", edit = edit)

        /**
         * Only errors set two fields, message and status.
         */
        fun errorEvent(message: String, status: Int): BoardEvent =
            BoardEvent(type = "error", message = message, status = status)
    }
}
