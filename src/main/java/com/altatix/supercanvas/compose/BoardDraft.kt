/*
 * Holds one full board draft: its layout, text fields, sections, elements and connections, with
 * defaults for view and subject.
 */
package com.altatix.supercanvas.compose

data class BoardDraft(
    val layout: String = "",
    val title: String = "",
    val summary: String = "",
    val sections: List<DraftSection> = emptyList(),
    val elements: List<DraftElement> = emptyList(),
    val connections: List<DraftConnection> = emptyList(),
    val view: String = "board",
    val why: String = "",
    val subject: String = CODE,
) {
    /**
     * Trims the subject and compares it to "idea" ignoring case, so " Idea " gives true, while the
     * default "code" or any other value gives false.
     */
    val idea: Boolean get() = subject.trim().equals(IDEA, ignoreCase = true)

    companion object {
        const val CODE = "code"
        const val IDEA = "idea"
    }
}
