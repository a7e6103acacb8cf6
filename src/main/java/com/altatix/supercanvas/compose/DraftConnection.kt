package com.altatix.supercanvas.compose

/**
 * A link between two string ids; a null claim never counts as a call claim.
 */
data class DraftConnection(
    val from: String,
    val to: String,
    val label: String = "",
    val source: DraftSource? = null,
    val claim: String? = null,          // "call" (ignoring surrounding whitespace) marks a call claim
) {
    /** True when the trimmed claim is exactly "call". */
    val claimsCall: Boolean get() = claim?.trim() == "call"
}
