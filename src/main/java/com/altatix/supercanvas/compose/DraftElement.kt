package com.altatix.supercanvas.compose

/**
 * One draft node; constructing it does not check kind against KINDS.
 */
data class DraftElement(
    val id: String,
    val kind: String,                   // one of KINDS
    val label: String,
    val detail: String = "",
    val section: String? = null,
    val source: DraftSource? = null,
    val logo: String? = null,
    val order: Int? = null,
    val device: String? = null,
    val code: String? = null,
    val language: String? = null,
    val html: String? = null,
) {
    /**
     * Every CITED kind is also in KINDS, so keep both sets in step.
     */
    companion object {
        /** Every element kind a draft may use. */
        val KINDS = setOf(
            "actor", "component", "store", "external",
            "step", "decision", "start", "end", "table", "topic", "ui", "model",
            "device", "code", "explainer", "note",
        )

        /** The kinds that are backed by a cited source. */
        val CITED = setOf("component", "store", "step", "decision", "table", "ui")
    }
}
