package com.altatix.supercanvas.compose

/**
 * A composer reply plus the problems found in it, and, separately, what could not be confirmed.
 */
data class Composed<T>(
    val answer: T?,
    val problems: List<String>,
    val unconfirmed: List<String> = emptyList(),
)
