/*
 * Bundles a message with its refs, conversation lines and an optional shown string.
 */
package com.altatix.supercanvas.intent

data class IntentRequest(
    val message: String,
    val refs: List<String> = emptyList(),
    val conversation: List<String> = emptyList(),
    val shown: String? = null,
)
