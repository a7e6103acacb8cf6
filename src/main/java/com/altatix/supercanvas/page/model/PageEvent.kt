/*
 * Wraps one event whose type string tells which one of its nullable fields carries the content.
 */
package com.altatix.supercanvas.page.model

import com.altatix.supercanvas.board.BoardStep

data class PageEvent(
    val type: String,
    val step: BoardStep? = null,
    val page: ExplainerPage? = null,
    val message: String? = null,
) {
    /**
     * Each factory sets only the field that matches its type tag and leaves the others null.
     */
    companion object {
        fun ofStep(step: BoardStep) = PageEvent("step", step = step)
        fun ofPage(page: ExplainerPage) = PageEvent("page", page = page)
        fun ofError(message: String) = PageEvent("error", message = message)
    }
}
