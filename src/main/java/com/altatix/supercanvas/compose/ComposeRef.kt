/*
 * Pairs a kind and a path with an optional symbol and a label that defaults to empty.
 */
package com.altatix.supercanvas.compose

data class ComposeRef(
    val kind: String,
    val path: String,
    val symbol: String? = null,
    val label: String = "",
)
