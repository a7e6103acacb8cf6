package com.altatix.supercanvas.page.model

/**
 * One version of a page, with who made it ([by] = [AI] or [YOU]) and when.
 */
data class PageVersion(
    val title: String,
    val html: String,
    val by: String,          // AI or YOU
    val said: String = "",
    val at: Long = 0L,
) {
    /**
     * by stores these lowercase values, not the names AI or YOU.
     */
    companion object {
        const val AI = "ai"
        const val YOU = "you"
    }
}
